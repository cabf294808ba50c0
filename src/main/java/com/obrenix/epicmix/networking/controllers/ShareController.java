/*
 * Drives sharing of a photo, a pin or a user pin to a social network, leaving the network-specific
 * steps to subclasses. A share call stores the item as the current payload, calls unauthorize,
 * then calls checkHasNetwork. The subclass answers with doesHaveNetwork, or with
 * doesNotHaveNetwork, which leads through authorize to networkAuthorized. Both paths reach
 * populateMessage, which fetches a caption (done here for photos, through MessageListener).
 * messagePopulated then hands the payload to the matching send method, and that request's
 * SendPayloadListener ends in payloadSent. Outcomes reach the single OnShareListener through
 * reportSuccess, reportFailure and reportFinished.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.content.Intent;

import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.AuthenticatedRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * An object for sharing assets from Epic Mix to social networks
 */
public abstract class ShareController extends BaseController
{
    /**
     * Request parameter names kept for subclasses; this class itself reads none of them.
     */
    protected static final String PARAM_CAPTION = "caption";
    protected static final String PARAM_PHOTO_ID = "profileAssetId";
    protected static final String PARAM_PIN_ID = "pinId";
    
    /**
     * Key of the caption in the message response. MessageListener copies it into the payload and
     * uses an empty string when the key is absent.
     */
    protected static final String KEY_CAPTION = "message";
    protected static final String KEY_ERROR_MESSAGE = "Message";
    
    /**
     * Callbacks for one share: shareSuccess or shareFailure, each followed by shareFinished, while
     * reportFinished can send shareFinished alone. The inherited dataRequestStarted and
     * dataRequestFinished bracket each network request.
     */
    public interface OnShareListener extends DataRequestListener
    {
        public void shareSuccess();
        public void shareFailure();
        public void shareFinished();
    }
    
    /**
     * Holds the item being shared along with its caption, subject and mountain text. getType picks
     * the code path in populateMessage, messagePopulated and trackShare.
     */
    protected static abstract class SharePayload
    {
        /*
         * Enum values for the type of object being shared
         */
        public static final int TYPE_PHOTO = 1;
        public static final int TYPE_PIN = 2;
        /**
         * A separate value is needed because UserPinSharePayload is also a PinSharePayload, so the
         * class alone would not tell the two pin paths apart.
         */
        public static final int TYPE_USER_PIN = 3;
        
        private String mMessage;
        private String mSubject;
        private String mMountain;
        
        public void setMessage(String message)
        {
            mMessage = message;
        }
        
        public String getMessage()
        {
            return mMessage;
        }
        
        public void setSubject(String subject)
        {
            mSubject = subject;
        }
        
        public String getSubject()
        {
            return mSubject;
        }
        
        public void setMountain(String mountain)
        {
            mMountain = mountain;
        }
        
        public String getMountain()
        {
            return mMountain;
        }
        
        
        /**
         * Gets the type of the payload
         * @return The knowledge of what class should handle this object
         */
        public abstract int getType();
        
        /**
         * Gets the actual object representing the share object
         * @return The typed object
         */
        public abstract Object getObject();
    }
    
    /**
     * Held weakly so the controller does not keep the activity alive; getActivity returns null
     * once the activity has been collected.
     */
    protected WeakReference<BaseActivity> mActivity;
    
    /**
     * There is only one listener: setting a new one replaces the old, and with none set, every
     * report is dropped.
     */
    private OnShareListener mListener;
    
    /**
     * Payload of the share in progress. Each share method replaces it, and the dispatch methods
     * dereference it, so a share method must run before any of them.
     */
    private SharePayload mPayload; // The item being shared
    
    private static final CharSequence NETWORK_FACEBOOK = "Facebook";
    private static final CharSequence NETWORK_TWITTER = "Twitter";
    private static final CharSequence NETWORK_EMAIL = "Email";
    
    /**
     * Order matters: newShareController indexes into this array, so index 0 is Facebook, 1 is
     * Twitter and 2 is Email.
     */
    public static final CharSequence[] SHARE_OPTIONS = new CharSequence[] {
        NETWORK_FACEBOOK, NETWORK_TWITTER, NETWORK_EMAIL
    };
    
    public ShareController(BaseActivity activity)
    {
        super(activity);
        
        mActivity = new WeakReference<BaseActivity>(activity);
    }
    
    
    protected BaseActivity getActivity()
    {
        return mActivity.get();
    }
    
    
    public void setOnShareListener(OnShareListener listener)
    {
        mListener = listener;
    }
    
    
    public void sharePhoto(Photo photo)
    {
        mPayload = new PhotoSharePayload(photo);
        
        // Every share method calls unauthorize before the network check. Both steps are left to
        // the subclass, whose answer to checkHasNetwork drives the rest of the flow.
        unauthorize();
        
        checkHasNetwork();
    }
    
    
    protected static class PhotoSharePayload extends SharePayload
    {
        private Photo mPhoto;
        
        PhotoSharePayload(Photo photo)
        {
            mPhoto = photo;
            
            Resort resort = photo.getResort();
            
            // A photo without a resort gets the mountain text "None".
            setMountain((resort != null) ? resort.getName() : "None");
        }
        
        @Override
        public int getType()
        {
            return SharePayload.TYPE_PHOTO;
        }
        
        @Override
        public Photo getObject()
        {
            return mPhoto;
        }
    }
    
    
    public void shareUserPin(Pin pin, String mountain)
    {
        mPayload = new UserPinSharePayload(pin, mountain);
        
        unauthorize();
        
        checkHasNetwork();
    }
    
    
    /**
     * Carries the same data as a pin share. Only getType differs, which routes it to the user-pin
     * populate and send methods.
     */
    protected static class UserPinSharePayload extends PinSharePayload
    {
        UserPinSharePayload(Pin pin, String mountain)
        {
            super(pin, mountain);
        }
        
        @Override
        public int getType()
        {
            return SharePayload.TYPE_USER_PIN;
        }
    }
    
    
    public void sharePin(Pin pin, String mountain)
    {
        mPayload = new PinSharePayload(pin, mountain);
        
        unauthorize();
        
        checkHasNetwork();
    }
    
    
    protected static class PinSharePayload extends SharePayload
    {
        private Pin mPin;
        
        PinSharePayload(Pin pin, String mountain)
        {
            mPin = pin;
            
            super.setMountain(mountain);
        }
        
        @Override
        public int getType()
        {
            return SharePayload.TYPE_PIN;
        }
        
        @Override
        public Pin getObject()
        {
            return mPin;
        }
    }
    
    
    /**
     * shareFinished follows the outcome call on both success and failure, so listeners can do
     * their cleanup in one place.
     */
    protected void reportSuccess()
    {
        if (mListener != null)
        {
            mListener.shareSuccess();
            mListener.shareFinished();
        }
    }
    
    
    /**
     * The details text is not passed on, so listeners learn only that the share failed.
     */
    protected void reportFailure(String details)
    {
        if (mListener != null)
        {
            mListener.shareFailure();
            mListener.shareFinished();
        }
    }
    
    
    protected void reportFinished()
    {
        if (mListener != null)
        {
            mListener.shareFinished();
        }
    }
    
    
    /**
     * Reports a share to analytics. Photos are tagged "photo" with their profile asset id; both
     * pin types are tagged "pin" with no id. For example, a photo with asset id 42 yields
     * trackShare(channel, "photo", 42, mountain).
     */
    protected void trackShare(String channel, String mountain)
    {
        OmnitureReporting omnitureReporting = new OmnitureReporting(getActivity());
        
        switch (mPayload.getType())
        {
        case SharePayload.TYPE_PHOTO:
            omnitureReporting.trackShare(
                    channel, "photo", ((PhotoSharePayload)mPayload).getObject().getProfileAssetId(), mountain);
            break;
        case SharePayload.TYPE_PIN:
        case SharePayload.TYPE_USER_PIN:
            omnitureReporting.trackShare(channel, "pin", null, mountain);
            break;
        }
    }
    
    
    /**
     * The flow moves on only when the subclass calls doesHaveNetwork or doesNotHaveNetwork.
     */
    abstract protected void checkHasNetwork();
    
    
    protected void doesHaveNetwork()
    {
        populateMessage();
    }
    
    
    /**
     * The flow continues to populateMessage only when the subclass calls networkAuthorized.
     */
    abstract protected void authorize();
    
    
    protected void doesNotHaveNetwork()
    {
        authorize();
    }
    
    
    abstract protected void unauthorize();
    
    
    protected void networkAuthorized()
    {
        populateMessage();
    }
    
    
    /**
     * Second dispatch on the payload type, run once the caption is set. Each branch casts to the
     * class that matches the type. The user-pin case must stay separate, because a
     * UserPinSharePayload also passes the pin cast.
     */
    protected void messagePopulated()
    {
        switch (mPayload.getType())
        {
        case SharePayload.TYPE_PHOTO:
            sendPhotoPayload((PhotoSharePayload)mPayload);
            break;
        case SharePayload.TYPE_PIN:
            sendPinPayload((PinSharePayload)mPayload);
            break;
        case SharePayload.TYPE_USER_PIN:
            sendUserPinPayload((UserPinSharePayload)mPayload);
            break;
        }
    }
    
    
    abstract protected void sendPhotoPayload(PhotoSharePayload photoPayload);
    abstract protected void sendPinPayload(PinSharePayload pinPayload);
    abstract protected void sendUserPinPayload(UserPinSharePayload userPinPayload);
    
    
    /**
     * SendPayloadListener calls this with the raw response body; the subclass decides how to
     * report the outcome.
     */
    abstract protected void payloadSent(String result);
    
    
    /**
     * Asks the server for a caption for the photo, sending device type android and the photo's
     * profile asset id. MessageListener receives the reply, stores the caption and moves on to
     * messagePopulated.
     */
    protected void populatePhotoMessage(PhotoSharePayload photoPayload)
    {
        Context context = getContext();
        AuthenticatedRequest newRequest = new AuthenticatedRequest(
                context, Config.getEndpoint(context, "SharingPhotoMessage",
                new String[] {"deviceType", "android", 
                "profileAssetId", String.valueOf(photoPayload.getObject().getProfileAssetId())})
        );
        
        newRequest.setTimeout(Config.getEndpointTimeout(getContext(), "SharingPhotoMessage"));
        
        newRequest.startRemote(new MessageListener());
    }
    
    
    abstract protected void populatePinMessage(PinSharePayload pinPayload);
    abstract protected void populateUserPinMessage(UserPinSharePayload userPinPayload);
    
    
    /**
     * First dispatch on the payload type: photos are handled in this class, and both pin types by
     * subclasses.
     */
    private void populateMessage()
    {
        switch (mPayload.getType())
        {
        case SharePayload.TYPE_PHOTO:
            populatePhotoMessage((PhotoSharePayload)mPayload);
            break;
        case SharePayload.TYPE_PIN:
            populatePinMessage((PinSharePayload)mPayload);
            break;
        case SharePayload.TYPE_USER_PIN:
            populateUserPinMessage((UserPinSharePayload)mPayload);
            break;
        }
    }
    
    
    /**
     * Builds the controller for a SHARE_OPTIONS index; an index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ShareController newShareController(BaseActivity activity, int networkIndex)
    {
        CharSequence network = SHARE_OPTIONS[networkIndex];
        
        ShareController shareController = null;
        
        if (NETWORK_FACEBOOK.equals(network))
        {
            shareController = new FacebookController(activity);
        }
        else if (NETWORK_TWITTER.equals(network))
        {
            shareController = new TwitterController(activity);
        }
        else if (NETWORK_EMAIL.equals(network))
        {
            shareController = new EmailController(activity);
        }
        
        return shareController;
    }
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Do nothing by default
    }
    
    
    /**
     * Listener for the final send request. Success goes to payloadSent and failure to
     * reportFailure; start and finish become dataRequestStarted and dataRequestFinished.
     */
    protected class SendPayloadListener implements RequestListener
    {
        @Override
        public void requestDidSucceed(Request request, String result)
        {
            payloadSent(result);
        }

        
        @Override
        public void requestDidFail(Request request, String errorMessage)
        {
            reportFailure(errorMessage);
        }

        
        @Override
        public void requestDidStart()
        {
            if (mListener != null)
            {
                mListener.dataRequestStarted();
            }
        }

        
        @Override
        public void requestDidFinish()
        {
            if (mListener != null)
            {
                mListener.dataRequestFinished();
            }
        }
    }
    
    
    protected class MessageListener implements RequestListener
    {
        @Override
        public void requestDidSucceed(Request request, String result)
        {
            JSONObject json = getJSONObject(result);
            
            // If getJSONObject returns null, the share counts as failed and ends before any send.
            if (json == null)
            {
                reportFailure(null);
            }
            else
            {
                // A missing caption key gives an empty message rather than a failure.
                mPayload.setMessage(json.optString(KEY_CAPTION, ""));
                
                messagePopulated();
            }
        }

        
        @Override
        public void requestDidFail(Request request, String errorMessage)
        {
            reportFailure(errorMessage);
        }

        
        @Override
        public void requestDidStart()
        {
            if (mListener != null)
            {
                mListener.dataRequestStarted();
            }
        }

        
        @Override
        public void requestDidFinish()
        {
            if (mListener != null)
            {
                mListener.dataRequestFinished();
            }
        }
    }
}
