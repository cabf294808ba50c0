/*
 * Persists a group keyed by its string id, with a member count, a last-activity time and an
 * eagerly loaded collection of season stats. getById returns the stored group or inserts a bare
 * row for an unknown id. createOrUpdate builds on getById: it copies the name and member count
 * from JSON, saves them, and replaces the group's stats with those in the JSON.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "group")
public class Group extends BaseDaoEnabled<Group, String> {

    private static final String KEY_ID = "groupID";
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER_OF_MEMBERS = "numberOfMembers";

    private static final String KEY_GROUP_STATS = "groupSeasonStats";
    private static final String KEY_FAMILY_STATS = "familyStats";

    @DatabaseField(id = true, canBeNull = false)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int numberOfMembers;
    /**
     * Epoch milliseconds, where 0 means no known last activity; getLastActivity maps 0 to null.
     */
    @DatabaseField
    private long lastActivity;
    /**
     * Eager, so the group's GroupStats rows are loaded together with the group itself.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<GroupStats> stats;

    private Date mRealLastActivityDate;

    private Group() {

    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getNumberOfMembers() {
        return numberOfMembers;
    }

    public void setNumberOfMembers(final int numberOfMembers) {
        this.numberOfMembers = numberOfMembers;
    }

    /**
     * Caches the Date built from lastActivity, but returns null while lastActivity is 0.
     */
    public Date getLastActivity() {
        if (mRealLastActivityDate == null && 0L != lastActivity) {
            mRealLastActivityDate = new Date(lastActivity);
        }
        return mRealLastActivityDate;
    }

    /**
     * A null date is stored as 0, so getLastActivity reports it back as null.
     */
    public void setLastActivity(final Date lastActivity) {
        this.mRealLastActivityDate = lastActivity;
        this.lastActivity = lastActivity == null ? 0L : lastActivity.getTime();
    }

    public ForeignCollection<GroupStats> getStats() {
        return stats;
    }

    public GroupStats getCurrentSeasonStats(final Context context) {
        return GroupStats.getCurrentSeasonStats(context, this);
    }

    private static Dao<Group, String> getDao(final Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getGroupDao();
    }

    public static Group createInstance(final Context context) {
        Group result = null;
        try {
            Group group = new Group();
            group.setDao(getDao(context));
            result = group;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getById inserts a row for an unknown id, so this update branch also runs for new groups; it
     * is skipped only when getById returns null. lastActivity is not read from the JSON here.
     */
    public static Group createOrUpdate(final Context context, final JSONObject json) {
        final String id = json.optString(KEY_ID);
        Group group = getById(context, id);
        if (group != null) {
            group.setName(json.optString(KEY_NAME));
            group.setNumberOfMembers(json.optInt(KEY_NUMBER_OF_MEMBERS, 0));

            try {
                getDao(context).update(group);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Delete old season stats and replace with new
            GroupStats.deleteStatsForGroup(context, group);
            // optJSONArray returns null both when the key is missing and when its value is not an
            // array, and either case leads to the familyStats fallback.
            JSONArray groupStatsArray = json.optJSONArray(KEY_GROUP_STATS);

            // Check family stats if group stats is null
            if (groupStatsArray == null) {
                groupStatsArray = json.optJSONArray(KEY_FAMILY_STATS);
            }

            if (groupStatsArray != null) {
                for (int x = 0; x < groupStatsArray.length(); x++) {
                    JSONObject statsJson = groupStatsArray.optJSONObject(x);
                    // Elements that are not JSON objects are skipped and do not stop the loop.
                    if (statsJson != null) {
                        GroupStats.createFromJson(context, statsJson, group);
                    }
                }
            }
        }

        return group;
    }

    /**
     * Returns null for a null id or when the query throws. An id with no row gets a new row
     * holding only that id, so later calls find it.
     */
    public static Group getById(final Context context, final String id) {
        Group group = null;
        if (id != null) {
            try {
                group = getDao(context).queryForId(id);
                if (group == null) {
                    group = createInstance(context);
                    group.setId(id);
                    group.create();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return group;
    }
}
