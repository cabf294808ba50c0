/*
 * Maps a user record between server JSON and the local "users" table through ORMLite, and keeps a
 * static map of soft references keyed by user id. createOrUpdate is the entry point for server
 * data. It looks up an existing row through getById, or else builds a new DAO-bound instance. It
 * copies only the keys present in the JSON, adjusts the stored selected-resort preference when the
 * current resort changes, saves the row and records it in the map. getByUser lists the other
 * members of a user's group.
 */
package com.obrenix.epicmix.data;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.utils.UserPrefs;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName="users")
public class User extends BaseDaoEnabled<User,String>
{
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_NAME = "userName";
    public static final String COLUMN_CURRENT_RESORT = "currentResortId";
    public static final String COLUMN_GROUP_ID = "group_id";

    /**
     * Soft references let the garbage collector drop cached users under memory pressure. The map
     * is keyed by the string user id and is emptied whenever createOrUpdate meets an id with no
     * stored row.
     */
    private static final HashMap<String,SoftReference<User>> mUserById=new HashMap<>();

    /**
     * JSON keys as sent by the server. Several differ from the column names: the current resort
     * arrives as "currentMountainID" but is stored in "currentResortId".
     */
    static final String KEY_ID = "userID";
    static final String KEY_PROFILE_ID = "profileID";
    static final String KEY_GROUP_ID = "groupID";
    static final String KEY_FAMILY_GROUP_ID = "familyGroupID";
    static final String KEY_NAME = "username";
    static final String KEY_COUNTRY = "country";
    static final String KEY_STATE = "state";
    static final String KEY_POINTS_TOTAL = "pointTotal";
    static final String KEY_POINTS_AVAILABLE = "pointsAvailable";
    static final String KEY_LEVEL = "level";
    static final String KEY_ANONYMOUS = "anonymous";
    static final String KEY_CURRENT_RESORT_ID = "currentMountainID";
    static final String KEY_AVATAR_URL = "avatarURLString";

    /**
     * The string user id is the primary key, so saving through createOrUpdate replaces an existing
     * row with the same id instead of adding another.
     */
    @DatabaseField(columnName = COLUMN_ID, canBeNull = false, id=true, uniqueIndex = true)
    private String id;

    @DatabaseField
    private long profileId;

    @DatabaseField
    private String country;

    @DatabaseField
    private String state;

    @DatabaseField
    private int pointsTotal;

    @DatabaseField
    private int pointsAvailable;

    @DatabaseField
    private int level;

    /**
     * Foreign column that stores only the resort's id in this row. It is indexed, and UserFriend
     * filters friends by resort through it.
     */
    @DatabaseField(columnName = COLUMN_CURRENT_RESORT, foreign=true, index=true)
    private Resort currentResort;

    @DatabaseField
    private String avatarUrl;

    @DatabaseField
    private boolean isAnonymous;

    @DatabaseField(columnName = COLUMN_GROUP_ID, index = true)
    private String groupId;

    @DatabaseField(columnName = COLUMN_USER_NAME, index = true)
    private String userName;

    /**
     * Private so that instances come from createInstance, which attaches the DAO that
     * BaseDaoEnabled's create, update and refresh calls need.
     */
    private User()
    {}

    public String getId()                   { return id; }
    public void setId(String id)            { this.id = id; }
    public long getProfileId()              { return profileId; }
    public void setProfileId(long value)    { this.profileId = value; }
    public String getGroupId()              { return groupId; }
    public void setGroupId(String id)       { this.groupId = id; }
    public String getUserName()             { return this.userName; }
    public void setUserName(String userName)    { this.userName = userName; }
    public String getCountry()              { return country; }
    public void setCountry(String value)    { this.country = value; }
    public String getState()                { return state; }
    public void setState(String value)    { this.state = value; }
    public int getPointsTotal()             { return this.pointsTotal; }
    public void setPointsTotal(int pointsTotal) { this.pointsTotal = pointsTotal; }
    public int getPointsAvailable()         { return this.pointsAvailable; }
    public void setPointsAvailable(int pointsAvailable) { this.pointsAvailable = pointsAvailable; }
    public int getLevel()                   { return this.level; }
    public void setLevel(int level)             { this.level = level; }
    public Resort getCurrentResort()              { return this.currentResort; }
    public void setCurrentResort(Resort currentResort)  { this.currentResort = currentResort; }
    public void setAvatarUrl(String avatarUrl)  { this.avatarUrl = avatarUrl; }
    public String getAvatarUrl()                { return this.avatarUrl; }
    public void setAnonymous(boolean isAnonymous) { this.isAnonymous = isAnonymous; }
    public boolean isAnonymous()                { return this.isAnonymous; }

    private static Dao<User,String> getDao(Context context) throws SQLException
    {
        return DatabaseHelper.getInstance(context).getUserDao();
    }

    /**
     * Returns null when the DAO cannot be obtained; the SQLException is only printed.
     */
    public static User createInstance(Context context)
    {
        User user = null;
        try {
            User newUser = new User();
            newUser.setDao(getDao(context));
            user = newUser;
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns null when the JSON has no "userID" or it is empty, since no row can be keyed without
     * it. Fields whose keys are absent keep their stored values, so a partial payload updates only
     * what it carries.
     */
    public static User createOrUpdate(Context context,JSONObject json)
    {
        User user = null;
        String id = json.optString(KEY_ID);
        if (!TextUtils.isEmpty(id)) {
            user = User.getById(context,id);
            // No stored row has this id, so the whole cache is cleared before a fresh instance is
            // made for it.
            if (user==null) {
                mUserById.clear();
                user = User.createInstance(context);
                user.setId(id);
            }
        }

        if (user!=null) {
            if (json.has(KEY_PROFILE_ID))
                user.setProfileId(json.optLong(KEY_PROFILE_ID));

            // "familyGroupID" takes precedence over "groupID" when both are present. Likewise,
            // "username" below takes precedence over "userName".
            if (json.has(KEY_FAMILY_GROUP_ID))
                user.setGroupId(json.optString(KEY_FAMILY_GROUP_ID));
            else if (json.has(KEY_GROUP_ID))
                user.setGroupId(json.optString(KEY_GROUP_ID));

            if (json.has(KEY_NAME))
                user.setUserName(json.optString(KEY_NAME));
            else if (json.has(COLUMN_USER_NAME))
                user.setUserName(json.optString(COLUMN_USER_NAME));

            if (json.has(KEY_COUNTRY))
                user.setCountry(json.optString(KEY_COUNTRY));

            if (json.has(KEY_STATE))
                user.setState(json.optString(KEY_STATE));

            if (json.has(KEY_AVATAR_URL))
                user.setAvatarUrl(json.optString(KEY_AVATAR_URL));

            if (json.has(KEY_POINTS_TOTAL))
                user.setPointsTotal(json.optInt(KEY_POINTS_TOTAL));

            if (json.has(KEY_POINTS_AVAILABLE))
                user.setPointsAvailable(json.optInt(KEY_POINTS_AVAILABLE));

            if (json.has(KEY_LEVEL))
                user.setLevel(json.optInt(KEY_LEVEL));

            if (json.has(KEY_ANONYMOUS))
                user.setAnonymous(json.optBoolean(KEY_ANONYMOUS));

            // Traced cases: with stored resort 5 and incoming 7, the selected-resort preference is
            // reset to 0 and the current resort becomes 7. With stored 5 and incoming 0, the
            // preference is set to 5 and the current resort is cleared to null. With stored 7 and
            // incoming 7, the preference is left alone.
            if (json.has(KEY_CURRENT_RESORT_ID)) {
                Resort oldResort = user.getCurrentResort();
                Resort newResort = null;
                // optInt yields 0 when the value is missing or not numeric, so such values take
                // the same path as an explicit 0.
                int resortId = json.optInt(KEY_CURRENT_RESORT_ID);
                if (resortId==0) {
                    if (oldResort!=null) {
                        UserPrefs.setSelectedResortId(context, oldResort.getId());
                    }
                } else {
                    newResort = Resort.getById(context,resortId);
                    if ((oldResort==null)||(oldResort.getId()!=resortId))
                        UserPrefs.setSelectedResortId(context,0);
                }
                user.setCurrentResort(newResort);
            }

            try {
                // Inserts or updates by the id primary key. A failure is only printed, and the
                // object is still cached and returned.
                getDao(context).createOrUpdate(user);
            } catch(SQLException e) {
                e.printStackTrace();
            }

            // Cache the object using a SoftReference.
            mUserById.put(id,new SoftReference<>(user));
        }

        return user;
    }

    /**
     * The cache is consulted first, but the result of queryForId then replaces it, so the cached
     * object is returned only when the query throws. queryForId returns null when no row has that
     * id.
     */
    public static User getById(Context context, String id)
    {
        User user = null;

        // See if we've got a cache entry...
        SoftReference<User> sr = mUserById.get(id);
        if (sr!=null)
            user = sr.get();
        try {
            user = getDao(context).queryForId(id);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns the other users in user's group, sorted by user name ascending and excluding user
     * itself by id. Returns null on a SQLException.
     */
    public static List<User> getByUser(Context context, User user)
    {
        List<User> groupMembers= null;

        try {
            Dao<User,String> dao = getDao(context);
            QueryBuilder<User,String> qb = dao.queryBuilder();

            qb.where().eq(User.COLUMN_GROUP_ID,user.getGroupId()).and().ne(User.COLUMN_ID,user.getId());
            qb.orderBy(User.COLUMN_USER_NAME,true);
            groupMembers = qb.query();

        } catch(SQLException e) {
            e.printStackTrace();
        }
        return groupMembers;
    }

}
