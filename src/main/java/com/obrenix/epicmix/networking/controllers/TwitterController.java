/*
 * Implements the Twitter variant of the ShareController sharing flow. It asks the server whether
 * the account already has Twitter linked, can sign in through a TwitterDialog, fetches suggested
 * share text, and posts pins or photos through authenticated server endpoints. A token obtained
 * from the dialog is kept in mAccessToken and, while held, its token and secret are added to each
 * post request. payloadSent turns a post response into success or failure, and reports success
 * only when the server's status field is zero.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;

import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.AuthenticatedRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.widgets.TwitterDialog;

import org.json.JSONObject;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class TwitterController extends ShareController {
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Parameter names under which the access token and its secret are sent; they are appended only
     * while a token is held.
     */
    private static final String PARAM_TWITTER_TOKEN = "token";
    private static final String PARAM_TWITTER_SECRET = "tokenSecret";

    /**
     * Boolean field in the has-Twitter response; a missing field counts as not linked.
     */
    private static final String KEY_HAS_TWITTER = "result";
    /**
     * Integer field in a post response; zero means success and anything else, including its
     * absence, is a failure.
     */
    private static final String KEY_STATUS = "TwitterStatus";

    /**
     * Remembered when a post is sent so payloadSent can attach the mountain to the share tracking
     * event.
     */
    private String mMountain;
    /**
     * Set by a successful dialog sign-in and cleared by unauthorize; while null, posts go out
     * without token parameters.
     */
    private Token mAccessToken;

    public TwitterController(BaseActivity activity) {
        super(activity);

    }

    /**
     * Asks the server whether Twitter is linked, and the "result" flag chooses the callback. A
     * body that does not parse is reported as a failure.
     */
    @Override
    protected void checkHasNetwork() {
        // Endpoint parameters are a flat array of alternating names and values, here a single
        // pair.
        AuthenticatedRequest request = new AuthenticatedRequest(getContext(), Config.getEndpoint(getContext(), "SharingHasTwitter", new String[]{
                "deviceType", "android",
        }));

        request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingHasTwitter"));

        request.startRemote(new RequestListener() {
            @Override
            public void requestDidSucceed(Request request, String text) {
                JSONObject json = getJSONObject(text);
                if (json != null) {
                    if (json.optBoolean(KEY_HAS_TWITTER, false)) {
                        doesHaveNetwork();
                    } else {
                        doesNotHaveNetwork();
                    }
                } else {
                    reportFailure(text);
                }
            }

            @Override
            public void requestDidFail(Request request, String exceptionString) {
                reportFailure(exceptionString);
            }

            @Override
            public void requestDidStart() {
                // nop
            }

            @Override
            public void requestDidFinish() {
                // nop
            }
        });
    }

    @Override
    protected void authorize() {
        // Signing in stores the token before calling networkAuthorized, so later sends include it;
        // cancelling reports the flow as finished rather than failed.
        TwitterDialog.OnTwitterSignInListener listener = new TwitterDialog.OnTwitterSignInListener() {
            @Override
            public void onTwitterSignedIn(OAuthService oAuthService, Token token) {
                mAccessToken = token;
                networkAuthorized();
            }

            @Override
            public void onCancel() {
                reportFinished();
            }

            @Override
            public void onFailure(String reason) {
                reportFailure(reason);
            }
        };

        BaseActivity activity = getActivity();
        // Without an activity no dialog is shown and none of the listener callbacks fire, so the
        // share flow gets no further report from this call.
        if (activity != null) {
            TwitterDialog dialog = TwitterDialog.newInstance(
                    TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, listener);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void unauthorize() {
        mAccessToken = null;
    }

    @Override
    protected void payloadSent(String text) {
        JSONObject json = getJSONObject(text);

        if (json == null) {
            reportFailure(text);
        } else {
            // For example {"TwitterStatus":0} tracks the share and reports success, while
            // {"TwitterStatus":3,"Message":"x"} reports failure with "x"; an unparseable body is
            // reported as failure with the raw text.
            if (json.optInt(KEY_STATUS, -1) == 0) {
                trackShare("twitter", mMountain);
                reportSuccess();
            } else {
                reportFailure(json.optString("Message", ""));
            }
        }
    }

    @Override
    protected void sendPinPayload(PinSharePayload payload) {
        mMountain = payload.getMountain();

        Context context = getContext();

        // Four slots hold the caption and pin id pairs; a held token adds four more for the token
        // and secret pairs, giving eight entries.
        int paramSize = 4;
        if (mAccessToken != null) {
            paramSize += 4;
        }

        String[] params = new String[paramSize];
        params[0] = "caption";
        params[1] = payload.getMessage();
        params[2] = "pinId";
        params[3] = String.valueOf(payload.getObject().getId());

        if (mAccessToken != null) {
            params[4] = PARAM_TWITTER_TOKEN;
            params[5] = mAccessToken.getToken();
            params[6] = PARAM_TWITTER_SECRET;
            params[7] = mAccessToken.getSecret();
        }

        AuthenticatedRequest request = new AuthenticatedRequest(context,
                Config.getEndpoint(context, "SharingPostPinToTwitter",
                        params)
        );

        request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingPostPinToTwitter"));
        request.startRemote(new SendPayloadListener());
    }

    @Override
    protected void sendUserPinPayload(UserPinSharePayload payload) {
        // A user pin payload is posted exactly like a pin payload, to the same pin endpoint with
        // the pin's id.
        sendPinPayload(payload);
    }

    @Override
    protected void sendPhotoPayload(PhotoSharePayload payload) {
        mMountain = payload.getMountain();
        Context context = getContext();

        // Same layout as the pin post, but the second pair carries the photo's profile asset id.
        int paramSize = 4;
        if (mAccessToken != null) {
            paramSize += 4;
        }

        String[] params = new String[paramSize];
        params[0] = "caption";
        params[1] = payload.getMessage();
        params[2] = "profileAssetId";
        params[3] = String.valueOf(payload.getObject().getProfileAssetId());

        if (mAccessToken != null) {
            params[4] = PARAM_TWITTER_TOKEN;
            params[5] = mAccessToken.getToken();
            params[6] = PARAM_TWITTER_SECRET;
            params[7] = mAccessToken.getSecret();
        }

        AuthenticatedRequest request = new AuthenticatedRequest(context,
                Config.getEndpoint(context, "SharingPostPhotoToTwitter",
                        params)
        );

        request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingPostPhotoToTwitter"));
        request.startRemote(new SendPayloadListener());
    }

    /**
     * Requests the suggested share text for a pin; MessageListener handles the response.
     */
    @Override
    protected void populatePinMessage(PinSharePayload payload) {
        Context context = getContext();

        AuthenticatedRequest request = new AuthenticatedRequest(context,
                Config.getEndpoint(context, "SharingTwitterPinMessage", new String[]{
                        "deviceType", "android",
                        "pinId", String.valueOf(payload.getObject().getId()),
                })
        );

        request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingTwitterPinMessage"));
        request.startRemote(new MessageListener());
    }

    /**
     * Same as populatePinMessage but uses the earned-pin message endpoint.
     */
    @Override
    protected void populateUserPinMessage(UserPinSharePayload payload) {
        Context context = getContext();

        AuthenticatedRequest request = new AuthenticatedRequest(context,
                Config.getEndpoint(context, "SharingTwitterEarnedPinMessage", new String[]{
                        "deviceType", "android",
                        "pinId", String.valueOf(payload.getObject().getId()),
                })
        );

        request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingTwitterEarnedPinMessage"));
        request.startRemote(new MessageListener());
    }
}
