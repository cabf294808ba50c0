/*
 * Shows one of three fixed documents (FAQ, terms, privacy) in a WebView, chosen by an int extra
 * that defaults to the FAQ. onCreate resolves the page's endpoint through Config, asks
 * WebContentController for its content and listens for the result. Received content is loaded with
 * the endpoint as base URL; on failure a bundled raw resource for the same page is read on a
 * background task and loaded the same way. Only the FAQ page is reported to Omniture.
 */
package com.obrenix.epicmix.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.controllers.WebContentController;
import com.obrenix.epicmix.networking.requests.listeners.WebContentListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.StringUtils;

public class WebPageActivity extends BaseActivity implements WebContentListener {
    
	// PUBLIC CONSTANTS
	public static final String INTENT_KEY_PAGE = ".activities.WebPageActivity.Page";
    /**
     * Page ids read from INTENT_KEY_PAGE; any other value maps to no URL and no local file.
     */
    public static final int PAGE_FAQ = 1;
    public static final int PAGE_TERMS = 2;
    public static final int PAGE_PRIVACY = 3;

    // PRIVATE FIELDS
    private int mPage;
    private WebView webView;
    private WebContentController webViewController;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        // Get page displayed in webview
        mPage = getIntent().getIntExtra(INTENT_KEY_PAGE, PAGE_FAQ);

        // Get webview reference
        webView = (WebView) findViewById(R.id.web_view);

        // Initilize web view controller
        Context context = getEpicApplication();
        webViewController = new WebContentController(context);
        webViewController.addListener(this);
        // getUrl returns null for an unknown page id, and that null is what the controller
        // receives.
        webViewController.getWebContent(getUrl(mPage));

        reportOmniture(mPage);
    }

    private void reportOmniture(int page) {
        String omnitureKey = null;

        // Only the FAQ has a tracking key, so terms and privacy views are not reported.
        switch (page) {
            case WebPageActivity.PAGE_FAQ:
                omnitureKey = "FAQ";
                break;
        }

        if (omnitureKey != null) {
            OmnitureReporting reporting = new OmnitureReporting(this);
            reporting.trackPage(new String[]{omnitureKey});
        }
    }

    private String getUrl(int page) {
        String key = null;

        switch (page) {
            case WebPageActivity.PAGE_FAQ:
                key = "FAQs";
                break;
            case WebPageActivity.PAGE_TERMS:
                key = "Terms";
                break;
            case WebPageActivity.PAGE_PRIVACY:
                key = "Privacy";
                break;
        }

        // The key selects the page's address from the app's endpoint configuration.
        return key == null ? null : Config.getEndpoint(getApplicationContext(), key);
    }

    private int getLocalFileId(int page) {
        // Android never assigns 0 as a resource id, so 0 marks a page with no bundled copy.
        int id = 0;

        switch (page) {
            case WebPageActivity.PAGE_FAQ:
                id = R.raw.faqs;
                break;
            case WebPageActivity.PAGE_TERMS:
                id = R.raw.terms;
                break;
            case WebPageActivity.PAGE_PRIVACY:
                id = R.raw.privacy;
                break;
        }

        return id;
    }

    private void loadLocalPage(final int page) {
        final int id = getLocalFileId(page);
        final String url = getUrl(page);
        // Needs both a bundled file and a base URL; an unknown page id fails both checks and
        // leaves the view unchanged.
        if (id != 0 && !TextUtils.isEmpty(url)) {
            // Read the content of the page in a separate thread,
            // then load it into the webview.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    return StringUtils.readRawResourceAsString(getBaseContext(), id);
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread after the read, where the WebView may be touched;
                    // the endpoint URL is kept as base so relative links resolve as they do for
                    // the downloaded copy.
                    webView.loadDataWithBaseURL(url, result, "text/html", "utf-8", "");
                }

            }.execute();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="WebContentListener Implementation">
    @Override
    public void contentReceived(String content) {
        getUrl(mPage);
        // The content arrives as a string, so the page's endpoint is given as base URL for
        // resolving its relative links.
        webView.loadDataWithBaseURL(getUrl(mPage), content, "text/html", "utf-8", "");
    }

    @Override
    public void failureToReceiveContent() {
        // Falls back to the bundled copy when the download fails.
        loadLocalPage(mPage);
    }
    // </editor-fold>
}
