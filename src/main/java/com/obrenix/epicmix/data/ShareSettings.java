/*
 * Keeps one row of sharing preferences per user and network in the share_settings table. create
 * works as an upsert: it looks up the row for the user and network through getSettings, overwrites
 * its flags from a JSON object, and then updates or inserts. saveSettings walks the account's
 * settings array and runs create for each entry inside one database transaction. deleteForUser
 * drops all rows of a user; SQLExceptions are caught and printed throughout.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = ShareSettings.TABLE)
public class ShareSettings extends BaseDaoEnabled<ShareSettings, Integer>{

    private ShareSettings(){}

    static final String TABLE = "share_settings";
    private static final String COLUMN_USER = "user_id";
    private static final String COLUMN_NETWORK = "network";
    static final String KEY_NETWORK = "network";
    static final String KEY_PHOTOS = "photos";
    static final String KEY_PINS = "pins";
    static final String KEY_CHECKINS = "checkins";
    static final String KEY_LEVEL_UP = "levelUp";
    /**
     * Feed key whose value is stored in the hasPhotoUpload field, read only for Facebook entries.
     */
    static final String KEY_HAS_UPLOAD_PERMISSION = "hasPhotoUploadPermissions";
    /**
     * Which of these two keys fills hasNetwork depends on the entry's network name.
     */
    static final String KEY_HAS_TWITTER = "hasTwitter";
    static final String KEY_HAS_FACEBOOK = "hasFacebook";


    /*
     * Network names used in the settings JSON
     */
    public static final String NETWORK_FACEBOOK = "Facebook";
    public static final String NETWORK_TWITTER = "Twitter";
    public static final String NETWORK_PUSH = "Push";

    private static final String KEY_SETTINGS = "settings";

    /**
     * Generated id lets update() find the existing row when create reuses it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_NETWORK, index = true)
    private String network;

    /**
     * foreignAutoRefresh makes every loaded row also load the full User, not just its id.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true, index = true, foreignAutoRefresh = true)
    private User user;

    @DatabaseField
    private boolean hasNetwork;

    @DatabaseField
    private boolean photos;

    @DatabaseField
    private boolean pins;

    @DatabaseField
    private boolean checkins;

    @DatabaseField
    private boolean levelUp;

    /**
     * Only written for Facebook entries; for other networks an updated row keeps its stored value
     * and a new row stays false.
     */
    @DatabaseField
    private boolean hasPhotoUpload;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean hasNetwork() {
        return hasNetwork;
    }

    public void setHasNetwork(boolean hasNetwork) {
        this.hasNetwork = hasNetwork;
    }

    public boolean isPhotosEnabled() {
        return photos;
    }

    public void setPhotosEnabled(boolean photos) {
        this.photos = photos;
    }

    public boolean isPinsEnabled() {
        return pins;
    }

    public void setPinsEnabled(boolean pins) {
        this.pins = pins;
    }

    public boolean isCheckinsEnabled() {
        return checkins;
    }

    public void setCheckinsEnabled(boolean checkins) {
        this.checkins = checkins;
    }

    public boolean isLevelUpEnabled() {
        return levelUp;
    }

    public void setLevelUpEnabled(boolean levelUp) {
        this.levelUp = levelUp;
    }

    public boolean hasPhotoUpload() {
        return hasPhotoUpload;
    }

    public void setHasPhotoUpload(boolean hasPhotoUpload) {
        this.hasPhotoUpload = hasPhotoUpload;
    }

    private static Dao<ShareSettings, Integer> getDao(Context context) throws SQLException{
        return DatabaseHelper.getInstance(context).getSettingsDao();
    }

    public static ShareSettings createInstance(Context context){
        ShareSettings result = null;
        try{
            ShareSettings settings = new ShareSettings();
            settings.setDao(getDao(context));
            result = settings;
        } catch(SQLException e){
            e.printStackTrace();
        }

        return result;
    }

    /*
     * Updates the stored settings of the user for the network, or creates them if none exist.
     */
    public static ShareSettings create(Context context, User user, JSONObject shareSettingsJson){

        // optString returns "" when the key is missing, so such entries are stored and looked up
        // under an empty network name.
        String network = shareSettingsJson.optString(KEY_NETWORK);
        // An existing row for this user and network is reused, so its id is kept and a second call
        // overwrites instead of adding a row.
        ShareSettings settings = getSettings(context, user, network);
        boolean update = true;
        if (settings == null){
            update = false;
            settings = createInstance(context);
        }

        settings.setUser(user);
        settings.setNetwork(network);
        // Each missing flag defaults to false, so a flag absent from the JSON clears a previously
        // stored true.
        settings.setPhotosEnabled(shareSettingsJson.optBoolean(KEY_PHOTOS, false));
        settings.setPinsEnabled(shareSettingsJson.optBoolean(KEY_PINS, false));
        settings.setCheckinsEnabled(shareSettingsJson.optBoolean(KEY_CHECKINS, false));
        settings.setLevelUpEnabled(shareSettingsJson.optBoolean(KEY_LEVEL_UP, false));

        // Every network other than Facebook, Push included, takes hasNetwork from hasTwitter; for
        // example {"network":"Push","hasTwitter":true} stores hasNetwork true.
        if(NETWORK_FACEBOOK.equals(network)){
            settings.setHasPhotoUpload(shareSettingsJson.optBoolean(KEY_HAS_UPLOAD_PERMISSION, false));
            settings.setHasNetwork(shareSettingsJson.optBoolean(KEY_HAS_FACEBOOK, false));
        } else {
            settings.setHasNetwork(shareSettingsJson.optBoolean(KEY_HAS_TWITTER, false));
        }

        try{
            // Update writes by id for a reused row; create inserts the new one.
            if(update){
                settings.update();
            } else {
                settings.create();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * Returns the first row matching both user and network, or null when none matches or the query
     * fails.
     */
    public static ShareSettings getSettings(Context context, User user, String network){
        ShareSettings settings = null;

        try{
            Dao<ShareSettings, Integer> dao = getDao(context);

            QueryBuilder<ShareSettings, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_USER, user).and().eq(COLUMN_NETWORK, network);

            PreparedQuery<ShareSettings> pq = qb.prepare();

            settings = dao.queryForFirst(pq);
        } catch (SQLException e){
            e.printStackTrace();
        }

        return settings;
    }

    public static void saveSettings(final Context context, final User user, JSONObject accountJson){
        // optJSONArray gives null when the key is missing or not an array, and then nothing is
        // saved.
        final JSONArray settingsJson = accountJson.optJSONArray(KEY_SETTINGS);

        if (settingsJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();

            try {
                // All upserts share one transaction; since create catches its own SQLExceptions, a
                // failed write does not roll back the others, and only exceptions that escape
                // call() abort the batch.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        int len = settingsJson.length();
                        for (int i = 0; i < len; i++) {
                            create(context, user, settingsJson.optJSONObject(i));
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every network's settings row of the user in one DELETE.
     */
    public static void deleteForUser(Context context, User user) {
        try {
            Dao<ShareSettings, Integer> dao = getDao(context);

            DeleteBuilder<ShareSettings, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_USER, user);

            PreparedDelete<ShareSettings> pd = db.prepare();

            dao.delete(pd);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
