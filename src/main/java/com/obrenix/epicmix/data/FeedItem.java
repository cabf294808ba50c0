/*
 * Models one activity-feed entry stored through ORMLite and builds it from a feed JSON object.
 * create resolves the related User, inserting one when it is unknown, and looks up the Resort, Pin
 * and Photo, making a Photo when none is stored. It then copies the scalar fields and inserts the
 * row through the DAO that createInstance attached. The event time is stored as epoch milliseconds
 * and exposed as a cached Date. The is* checks compare the lower-cased activity type against fixed
 * type strings.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.utils.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@DatabaseTable(tableName = "feed_items")
public class FeedItem extends BaseDaoEnabled<FeedItem, Integer> {

    /**
     * Public so other classes can build queries on the generated key; FriendsFeedItem and
     * GroupFeedItem use it to delete feed items through a subquery.
     */
    public static final String COLUMN_ID = "id";

    private static final String KEY_PIN_ID = "pinID";
    private static final String KEY_PROFILE_ASSET_ID = "profileAssetID";
    private static final String KEY_ACTIVITY_TYPE = "activityType";
    private static final String KEY_AVATAR_URL = "avatarURLString";
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_EVENT_PERSON = "eventPerson";
    private static final String KEY_EVENT_DATE = "date";
    private static final String KEY_EVENT_ACTION = "eventAction";
    private static final String KEY_EVENT_DESCRIPTION = "eventDescription";
    private static final String KEY_EVENT_ID = "eventID";
    private static final String KEY_RESORT_ID = "resortID";
    private static final String KEY_LEVEL = "level";

    /**
     * Public name of the photo foreign-key column, which is indexed below so that feed items can
     * be looked up by photo.
     */
    public static final String COLUMN_PHOTO = "photo";

    /**
     * All type strings are lower case because create lower-cases activityType before storing it.
     */
    private static final String TYPE_PHOTO = "photo";
    private static final String TYPE_LEVEL_UP = "levelup";
    private static final String TYPE_PIN = "pin";
    private static final String TYPE_LIFT = "lift";
    private static final String TYPE_CHECK_IN = "checkedin";

    @SuppressWarnings("unused")
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, uniqueIndex = true)
    private int feedItemID;
    @DatabaseField
    private long eventID;

    /**
     * With foreignAutoRefresh, ORMLite loads the full Pin, Photo, Resort and User rows whenever a
     * FeedItem is read, not just their ids.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Pin pin;
    @DatabaseField(columnName = COLUMN_PHOTO, foreign = true, foreignAutoRefresh = true, index = true)
    private Photo photo;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Resort resort;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private User user;

    @DatabaseField
    private String activityType;
    @DatabaseField
    private String avatarURL;
    /**
     * Persisted event time in epoch milliseconds; mRealEventDate below has no DatabaseField, so it
     * is only an in-memory cache of this value.
     */
    @DatabaseField
    private long eventDate;
    private Date mRealEventDate;
    @DatabaseField
    private String eventAction;
    @DatabaseField
    private String eventDescription;
    @DatabaseField
    private int level;

    /**
     * Private, so code outside this class gets instances from createInstance, which attaches the
     * DAO that BaseDaoEnabled needs for create and refresh.
     */
    private FeedItem() {

    }

    public int getFeedItemID() {
        return feedItemID;
    }

    public void setFeedItemID(final int id) {
        this.feedItemID = id;
    }

    public long getEventID() {
        return eventID;
    }

    public void setEventID(final long id) {
        this.eventID = id;
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(final Pin pin) {
        this.pin = pin;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(final Photo photo) {
        this.photo = photo;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(final Resort resort) {
        this.resort = resort;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(final String type) {
        this.activityType = type;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(final String url) {
        this.avatarURL = url;
    }

    /**
     * Builds the Date from eventDate on the first call and reuses it afterwards; if no date was
     * ever set, eventDate is 0 and the result is the epoch instant.
     */
    public Date getEventDate() {
        if (mRealEventDate == null) {
            mRealEventDate = new Date(eventDate);
        }
        return mRealEventDate;
    }

    /**
     * Sets the cache and the stored milliseconds together so they cannot disagree; date must not
     * be null, which is why create checks the parsed date first.
     */
    public void setEventDate(final Date date) {
        this.mRealEventDate = date;
        this.eventDate = date.getTime();
    }

    public String getEventAction() {
        return eventAction;
    }

    public void setEventAction(final String action) {
        this.eventAction = action;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(final String desc) {
        this.eventDescription = desc;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Returns false when activityType is null, because the constant is the receiver of equals.
     */
    public Boolean isPhotoEvent() {
        return TYPE_PHOTO.equals(activityType);
    }

    public Boolean isLevelUp() {
        return TYPE_LEVEL_UP.equals(activityType);
    }

    public Boolean isPinEvent() {
        return TYPE_PIN.equals(activityType);
    }

    public Boolean isLiftEvent() {
        return TYPE_LIFT.equals(activityType);
    }

    public Boolean isCheckIn() {
        return TYPE_CHECK_IN.equals(activityType);
    }

    private static Dao<FeedItem, Integer> getDao(final Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getFeedItemDao();
    }

    /**
     * Returns null when the DAO cannot be obtained; the exception is printed and not rethrown.
     */
    public static FeedItem createInstance(final Context context) {
        FeedItem result = null;
        try {
            FeedItem item = new FeedItem();
            item.setDao(getDao(context));
            result = item;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds and inserts one feed item from a feed JSON object. Numeric ids default to 0 when
     * absent, and a pinID or profileAssetID of 0 means that no pin or photo is attached.
     */
    public static FeedItem create(final Context context, final JSONObject json) {
        FeedItem item = createInstance(context);

        // An unknown user is inserted on the spot and named from eventPerson; if that insert
        // fails, the unsaved User is still set on the item.
        String userID = json.optString(KEY_USER_ID);
        User user = User.getById(context, userID);
        if (user == null) {
            user = User.createInstance(context);
            user.setId(userID);
            user.setUserName(json.optString(KEY_EVENT_PERSON));
            try {
                user.create();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        item.setUser(user);

        item.setEventID(json.optLong(KEY_EVENT_ID, 0L));
        item.setResort(Resort.getById(context, json.optInt(KEY_RESORT_ID, 0)));

        final int pinId = json.optInt(KEY_PIN_ID, 0);
        if (pinId != 0) {
            final Pin pin = Pin.getById(context, pinId);
            item.setPin(pin);
        }

        // A stored photo is reused; otherwise Photo.createFromActivityFeed builds one from the
        // same JSON and from the user resolved above.
        final int assetId = json.optInt(KEY_PROFILE_ASSET_ID, 0);
        if (assetId != 0) {
            Photo photo = Photo.getById(context, assetId);
            if (photo == null) {
                photo = Photo.createFromActivityFeed(context, user, json);
            }

            item.setPhoto(photo);
        }

        // Lower-cased with Locale.US so the is* checks match whatever casing the server sends and
        // whatever the device locale is. For example, "LevelUp" becomes "levelup", and isLevelUp
        // then returns true.
        item.setActivityType(json.optString(KEY_ACTIVITY_TYPE, "").toLowerCase(Locale.US));
        item.setAvatarURL(json.optString(KEY_AVATAR_URL));
        // A missing or unparseable date leaves eventDate at 0 and never calls setEventDate with
        // null.
        final Date date = DateUtils.parseNetworkDate(json.optString(KEY_EVENT_DATE));
        if (date != null) {
            item.setEventDate(date);
        }
        item.setEventAction(json.optString(KEY_EVENT_ACTION));
        item.setEventDescription(json.optString(KEY_EVENT_DESCRIPTION));
        item.setLevel(json.optInt(KEY_LEVEL, 0));

        // The insert fills in feedItemID, which the join tables reference; if it fails, the item
        // is returned unsaved.
        try {
            item.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return item;
    }

}
