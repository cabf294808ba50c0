/*
 * Keeps one running set of lifetime totals per user in the lifetime_stats table. createOrUpdate
 * looks up the user's row with getByUser, or makes a new one, copies in only the counts present in
 * the JSON, and saves through the DAO's createOrUpdate. Counts absent from the JSON keep their
 * stored values, so partial updates merge into earlier data. hasNoActivity tells whether the
 * stored totals are all zero.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "lifetime_stats")
public class LifetimeStats extends BaseDaoEnabled<LifetimeStats, Integer> {

    public static final String KEY_LIFETIME_STATS = "lifeTimeStats";

    private static final String COLUMN_USER = "user_id";

    private static final String KEY_CHECKINS = "checkins";
    private static final String KEY_DAYS_ON_MOUNTAIN = "daysOnMountain";
    private static final String KEY_LIFTS = "lifts";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_PINS = "pins";
    private static final String KEY_POINTS = "points";
    private static final String KEY_VERT = "verticalFeet";
    private static final String KEY_MOUNTAINS_VISITED = "mountainsVisited";
    private static final String KEY_MOST_VISITED = "mostVisitedMountainID";

    /**
     * Set by the database on first insert; the DAO's createOrUpdate uses this id to choose between
     * insert and update.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed for the user lookup in getByUser.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true, index = true)
    private User user;

    @DatabaseField
    private long checkins;

    @DatabaseField
    private long daysOnMountain;

    @DatabaseField
    private long lifts;

    @DatabaseField
    private long mountainsVisited;

    @DatabaseField
    private long photos;

    @DatabaseField
    private long pins;

    @DatabaseField
    private long points;

    @DatabaseField
    private long verticalFeet;

    /**
     * Not auto-refreshed; a loaded row's resort holds only its id.
     */
    @DatabaseField(foreign = true)
    private Resort mostVisitedMountain;

    private LifetimeStats() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getCheckins() {
        return checkins;
    }

    public void setCheckins(long checkins) {
        this.checkins = checkins;
    }

    public long getDaysOnMountain() {
        return daysOnMountain;
    }

    public void setDaysOnMountain(long daysOnMountain) {
        this.daysOnMountain = daysOnMountain;
    }

    public long getLifts() {
        return lifts;
    }

    public void setLifts(long lifts) {
        this.lifts = lifts;
    }

    public long getMountainsVisited() {
        return mountainsVisited;
    }

    public void setMountainsVisited(long mountainsVisited) {
        this.mountainsVisited = mountainsVisited;
    }

    public long getPhotos() {
        return photos;
    }

    public void setPhotos(long photos) {
        this.photos = photos;
    }

    public long getPins() {
        return pins;
    }

    public void setPins(long pins) {
        this.pins = pins;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getVerticalFeet() {
        return verticalFeet;
    }

    public void setVerticalFeet(long verticalFeet) {
        this.verticalFeet = verticalFeet;
    }

    public Resort getMostVisitedMountain() {
        return mostVisitedMountain;
    }

    public void setMostVisitedMountain(Resort mostVisitedMountain) {
        this.mostVisitedMountain = mostVisitedMountain;
    }

    /**
     * checkins is not tested, so a user with 4 check-ins and every other total at 0 still counts
     * as having no activity.
     */
    public boolean hasNoActivity() {
        return 0L == verticalFeet &&
                0L == points &&
                0L == pins &&
                0L == lifts &&
                0L == photos &&
                0L == daysOnMountain &&
                0L == mountainsVisited;

    }

    private static Dao<LifetimeStats, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getLifetimeStatsDao();
    }

    /**
     * Returns null when the DAO cannot be obtained.
     */
    public static LifetimeStats createInstance(Context context) {
        LifetimeStats result = null;
        try {
            LifetimeStats stats = new LifetimeStats();
            stats.setDao(getDao(context));
            result = stats;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only keys present in the JSON overwrite fields. For an existing row with 500 points, input
     * containing only pins 3 leaves points at 500 and sets pins to 3, while a new row keeps 0 for
     * every absent key. A present key whose value is not a number gives 0 through optLong. Returns
     * null only when no row exists and createInstance fails.
     */
    public static LifetimeStats createOrUpdate(Context context, User user, JSONObject jsonStats) {

        LifetimeStats stats = LifetimeStats.getByUser(context, user);
        if (null == stats) {
            stats = LifetimeStats.createInstance(context);
            stats.setUser(user);
        }

        if (null != stats) {

            if (jsonStats.has(KEY_CHECKINS))
                stats.setCheckins(jsonStats.optLong(KEY_CHECKINS));

            if (jsonStats.has(KEY_DAYS_ON_MOUNTAIN))
                stats.setDaysOnMountain(jsonStats.optLong(KEY_DAYS_ON_MOUNTAIN));

            if (jsonStats.has(KEY_LIFTS))
                stats.setLifts(jsonStats.optLong(KEY_LIFTS));

            if (jsonStats.has(KEY_PHOTOS))
                stats.setPhotos(jsonStats.optLong(KEY_PHOTOS));

            if (jsonStats.has(KEY_PINS))
                stats.setPins(jsonStats.optLong(KEY_PINS));

            if (jsonStats.has(KEY_POINTS))
                stats.setPoints(jsonStats.optLong(KEY_POINTS));

            if (jsonStats.has(KEY_VERT))
                stats.setVerticalFeet(jsonStats.optLong(KEY_VERT));

            if (jsonStats.has(KEY_MOUNTAINS_VISITED))
                stats.setMountainsVisited(jsonStats.optLong(KEY_MOUNTAINS_VISITED));

            if (jsonStats.has(KEY_MOST_VISITED)) {
                // 0 clears the resort; any other id is looked up, and a null lookup result is
                // stored as is.
                int mountainId = jsonStats.optInt(KEY_MOST_VISITED);
                if (mountainId == 0) {
                    stats.setMostVisitedMountain(null);
                } else {
                    stats.setMostVisitedMountain(Resort.getById(context, mountainId));
                }
            }

            try {
                // Save errors are only printed, so the returned object can hold values that were
                // never written.
                LifetimeStats.getDao(context).createOrUpdate(stats);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return stats;
    }

    /**
     * Returns the first matching row without any ordering, or null when none exists or the query
     * fails.
     */
    public static LifetimeStats getByUser(Context context, User user) {
        LifetimeStats stats = null;
        try {
            List<LifetimeStats> statsList = getDao(context).queryForEq(COLUMN_USER, user);
            if (statsList.size() > 0) {
                stats = statsList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stats;
    }
}
