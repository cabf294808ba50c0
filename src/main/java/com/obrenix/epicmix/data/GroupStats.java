/*
 * Stores one season of a group's totals in the group_stats table. createFromJson reads the counts
 * from server JSON, using 0 when a key is missing, links the most visited resort, and always
 * inserts a new row with a database-generated id. deleteStatsForGroup removes a group's rows, and
 * getCurrentSeasonStats returns one row flagged as the current season. getSeasonName and hasStats
 * derive display values from the stored fields.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "group_stats")
public class GroupStats extends BaseDaoEnabled<GroupStats, Integer> {

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_MOST_VISITED_RESORT = "mostVisitedResortId";
    private static final String COLUMN_ISCURRENTSEASON = "isCurrentSeason";

    private static final String KEY_ISCURRENTSEASON = "isCurrentSeason";
    private static final String KEY_CHECKINS = "checkins";
    private static final String KEY_DAYS_ON_MOUNTAIN = "daysOnMountain";
    private static final String KEY_LIFTS = "lifts";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_PINS = "pins";
    private static final String KEY_POINTS = "points";
    private static final String KEY_VERTICAL_FEET = "verticalFeet";
    private static final String KEY_YEAR = "year";
    private static final String KEY_YEARSTRING = "yearString";
    private static final String KEY_MOST_VISITED_MOUNTAIN_ID = "mostVisitedMountainID";

    /**
     * Assigned by the database on insert; an object that was never saved keeps 0.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    @DatabaseField
    private int checkins;

    @DatabaseField
    private int daysOnMountain;

    @DatabaseField
    private int lifts;

    @DatabaseField
    private int photos;

    @DatabaseField
    private int pins;

    @DatabaseField
    private int points;

    @DatabaseField
    private int verticalFeet;

    @DatabaseField
    private int year;

    @DatabaseField
    private String yearString;

    /**
     * Not auto-refreshed, so a loaded row's resort carries only its id until refreshed.
     */
    @DatabaseField(columnName = COLUMN_MOST_VISITED_RESORT, foreign = true)
    private Resort mostVisitedResort;

    @DatabaseField()
    private boolean isCurrentSeason;

    /**
     * The literal "group_id" here must match the strings used in deleteStatsForGroup and
     * getCurrentSeasonStats, which repeat it rather than using a constant.
     */
    @DatabaseField(canBeNull = false, columnName = "group_id", foreign = true)
    private Group group;

    private GroupStats() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Resort getMostVisitedResort() {
        return mostVisitedResort;
    }

    public void setMostVisitedResort(Resort resort) {
        this.mostVisitedResort = resort;
    }


    /**
     * The int fields are boxed on return, so these Integer getters never return null.
     */
    public Integer getCheckins() {
        return checkins;
    }

    public void setCheckins(int checkins) {
        this.checkins = checkins;
    }

    public Integer getDaysOnMountain() {
        return daysOnMountain;
    }

    public void setDaysOnMountain(int daysOnMountain) {
        this.daysOnMountain = daysOnMountain;
    }

    public Integer getLifts() {
        return lifts;
    }

    public void setLifts(int lifts) {
        this.lifts = lifts;
    }

    public Integer getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }


    public Integer getPins() {
        return pins;
    }

    public void setPins(int pins) {
        this.pins = pins;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public Integer getVerticalFeet() {
        return verticalFeet;
    }

    public void setVerticalFeet(int verticalFeet) {
        this.verticalFeet = verticalFeet;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getYearString() {
        return yearString;
    }

    public void setYearString(String yearString) {
        this.yearString = yearString;
    }

    public boolean getIsCurrentSeason() {
        return isCurrentSeason;
    }

    public void setIsCurrentSeason(boolean isCurrentSeason) {
        this.isCurrentSeason = isCurrentSeason;
    }

    /**
     * Takes yearString from index 7 onward, so yearString must be non-null and at least 7
     * characters long. For example, year 2014 and a yearString whose characters from index 7 on
     * are "15" give "2014/15".
     */
    public String getSeasonName() {
        String nextYear = this.yearString.substring(7);
        return String.format("%d/%s", this.year, nextYear);
    }

    /**
     * Checks only vertical feet, photos and pins: a row with 100 points but zeros in those three
     * returns false.
     */
    public boolean hasStats() {
        boolean hasVerticalFeet = this.verticalFeet > 0;
        boolean hasPhotos = this.photos > 0;
        boolean hasPins = this.pins > 0;

        return hasVerticalFeet || hasPhotos || hasPins;
    }

    private static Dao<GroupStats, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getGroupStatsDao();
    }

    /**
     * Returns null when the DAO cannot be obtained.
     */
    public static GroupStats createInstance(Context context) {
        GroupStats result = null;
        try {
            GroupStats groupStats = new GroupStats();
            groupStats.setDao(getDao(context));
            result = groupStats;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The query and the delete run in separate try blocks and outside any transaction, so they are
     * two independent database calls.
     */
    public static void deleteStatsForGroup(Context context, Group group) {
        List<GroupStats> existingStats = null;
        try {
            existingStats = getDao(context).queryForEq("group_id", group);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            getDao(context).delete(existingStats);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not look for an existing row, so two calls for the same group produce two rows. Missing
     * count keys become 0, a missing yearString becomes the result of optString, and a missing
     * season flag becomes false.
     */
    public static GroupStats createFromJson(Context context, JSONObject json, Group group) {

        GroupStats groupStats = GroupStats.createInstance(context);

        groupStats.setGroup(group);
        groupStats.setCheckins(json.optInt(KEY_CHECKINS, 0));
        groupStats.setDaysOnMountain(json.optInt(KEY_DAYS_ON_MOUNTAIN, 0));
        groupStats.setLifts(json.optInt(KEY_LIFTS, 0));
        groupStats.setPhotos(json.optInt(KEY_PHOTOS, 0));
        groupStats.setPins(json.optInt(KEY_PINS, 0));
        groupStats.setPoints(json.optInt(KEY_POINTS, 0));
        groupStats.setVerticalFeet(json.optInt(KEY_VERTICAL_FEET, 0));
        groupStats.setYear(json.optInt(KEY_YEAR, 0));
        groupStats.setYearString(json.optString(KEY_YEARSTRING));
        groupStats.setIsCurrentSeason(json.optBoolean(KEY_ISCURRENTSEASON));

        // 0 means no resort given; an id that Resort.getById cannot resolve also leaves the resort
        // unset.
        int resortId = json.optInt(KEY_MOST_VISITED_MOUNTAIN_ID, 0);
        if (resortId != 0) {
            Resort mostVisited = Resort.getById(context, resortId);
            if (mostVisited != null) {
                groupStats.setMostVisitedResort(mostVisited);
            }
        }

        try {
            // An insert failure is only printed; the object is still returned, with its id still
            // 0.
            getDao(context).create(groupStats);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return groupStats;
    }

    /**
     * Returns null when no row has that id or the query fails.
     */
    public static GroupStats getById(Context context, Integer statsId) {
        GroupStats result = null;
        try {
            result = getDao(context).queryForId(statsId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * No ordering is applied, so if several rows of the group are flagged current, which one comes
     * back depends on the database. Returns null when none match or on error.
     */
    public static GroupStats getCurrentSeasonStats(Context context, Group group) {
        GroupStats stat = null;
        try {
            Dao<GroupStats, Integer> dao = GroupStats.getDao(context);
            QueryBuilder<GroupStats, Integer> qb = dao.queryBuilder();
            qb.where().eq("group_id", group).and().eq(GroupStats.COLUMN_ISCURRENTSEASON, true);
            qb.limit(1);
            stat = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stat;
    }
}
