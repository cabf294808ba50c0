/*
 * Runs an OAuth 1.0a sign-in inside a dialog fragment. onCreate builds a scribe OAuthService from
 * the configured base URL and the consumer key and secret in the arguments, then fetches a request
 * token off the main thread. The authorize page loads only once both the token and the WebView
 * exist, so whichever arrives second triggers loadAuthorizationPage. When the page redirects to
 * the callback, the verifier is exchanged for an access token, again in the background. mFinished
 * guards every exit, so the listener hears at most one of signed-in, cancel or failure.
 */
package com.obrenix.epicmix.widgets;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrenix.epicmix.utils.AppConfig;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Twitter sign-in (OAuth 1.0a) in a dialog with a web view. The OAuth service's base URL comes
 * from the setting twitter_oauth_base_url. The listener is kept only in a field, so a dialog
 * recreated by the system reports nothing.
 */
public class TwitterDialog extends DialogFragment {
	private static final String ARG_KEY = "consumer_key";
	private static final String ARG_SECRET = "consumer_secret";
	/**
	 * Redirects that start with this value are caught in the web view and never loaded. The same
	 * value is registered as the OAuth callback.
	 */
	private static final String CALLBACK_URL = "epicmix://twitter";

	public interface OnTwitterSignInListener {
		void onTwitterSignedIn(OAuthService service, Token accessToken);
		void onCancel();
		void onFailure(String reason);
	}

	private OnTwitterSignInListener mListener;
	private OAuthService mService;
	private Token mRequestToken;
	private WebView mWebView;
	/**
	 * Set by finish and by onCancel. Once it is true, page loads, failures, cancels and the
	 * access-token result are all ignored.
	 */
	private boolean mFinished;

	public static TwitterDialog newInstance(String consumerKey, String consumerSecret, OnTwitterSignInListener listener) {
		TwitterDialog dialog = new TwitterDialog();
		Bundle args = new Bundle();
		args.putString(ARG_KEY, consumerKey);
		args.putString(ARG_SECRET, consumerSecret);
		dialog.setArguments(args);
		dialog.mListener = listener;
		return dialog;
	}

	/**
	 * OAuth 1.0a endpoints under a base URL: request_token, access_token and authorize.
	 */
	private static class ConfiguredTwitterApi extends DefaultApi10a {
		private final String mBaseUrl;

		ConfiguredTwitterApi(String baseUrl) {
			mBaseUrl = baseUrl;
		}

		@Override
		public String getRequestTokenEndpoint() {
			// The suffixes are appended directly, so the base URL must end with its own separator;
			// e.g. a base ending in "/oauth/" gives one ending in "/oauth/request_token".
			return mBaseUrl + "request_token";
		}

		@Override
		public String getAccessTokenEndpoint() {
			return mBaseUrl + "access_token";
		}

		@Override
		public String getAuthorizationUrl(Token requestToken) {
			return mBaseUrl + "authorize?oauth_token=" + requestToken.getToken();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);

		// A missing setting fails at once. The fragment is not resumed yet, so finish only marks
		// it as finished and onResume dismisses it.
		String baseUrl = AppConfig.getStringFromProperties(getActivity(), "twitter_oauth_base_url", null);
		if (baseUrl == null) {
			fail("twitter_oauth_base_url is not set");
			return;
		}
		mService = new ServiceBuilder()
				.provider(new ConfiguredTwitterApi(baseUrl))
				.apiKey(getArguments().getString(ARG_KEY))
				.apiSecret(getArguments().getString(ARG_SECRET))
				.callback(CALLBACK_URL)
				.build();

		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// A runtime exception is returned as the result, so onPostExecute tells success
				// from failure by type and reports the message on the main thread.
				try {
					return mService.getRequestToken();
				} catch (RuntimeException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Token) {
					mRequestToken = (Token) result;
					loadAuthorizationPage();
				} else {
					fail(String.valueOf(((Exception) result).getMessage()));
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					onCallback(url);
					return true;
				}
				return false;
			}
		});
		// Covers the case where the request token came back before the view existed.
		loadAuthorizationPage();
		return mWebView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Completes a finish that happened while paused or before the first resume.
		if (mFinished) {
			dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a request token arriving after the view is gone does not load into a
		// detached WebView.
		mWebView = null;
	}

	/**
	 * Back or a tap outside the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (!mFinished) {
			mFinished = true;
			if (mListener != null) {
				mListener.onCancel();
			}
		}
	}

	private void loadAuthorizationPage() {
		if (mWebView != null && mRequestToken != null && !mFinished) {
			mWebView.loadUrl(mService.getAuthorizationUrl(mRequestToken));
		}
	}

	/**
	 * The service redirected to the callback: with oauth_verifier when the user allowed access,
	 * without it (e.g. "denied") when the user refused.
	 */
	private void onCallback(String url) {
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		if (verifier == null) {
			finish();
			if (mListener != null) {
				mListener.onCancel();
			}
			return;
		}

		final Verifier v = new Verifier(verifier);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return mService.getAccessToken(mRequestToken, v);
				} catch (RuntimeException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// The user may have backed out while the exchange ran. In that case onCancel has
				// already reported, and this result is dropped.
				if (mFinished) {
					return;
				}
				if (result instanceof Token) {
					finish();
					if (mListener != null) {
						mListener.onTwitterSignedIn(mService, (Token) result);
					}
				} else {
					fail(String.valueOf(((Exception) result).getMessage()));
				}
			}
		}.execute();
	}

	private void fail(String reason) {
		if (!mFinished) {
			finish();
			if (mListener != null) {
				mListener.onFailure(reason);
			}
		}
	}

	/**
	 * Marks the sign-in as over and closes the dialog, now if resumed, otherwise in onResume.
	 */
	private void finish() {
		mFinished = true;
		if (isResumed()) {
			dismiss();
		}
	}
}
