/*
 * Stores one user's per-day activity totals at a resort (vertical feet, lifts, photos, pins,
 * points) as rows of the resort_day_stats table, keyed by the server's stat id. createOrUpdate
 * merges a JSON object from the network into the stored row with that id, or into a new one, and
 * writes it back through the DAO from DatabaseHelper. The other static methods read rows by id, by
 * user, or the latest for a user and resort. Every static helper catches SQLException, prints it
 * and returns null or the unsaved object instead of throwing, so callers must handle null results.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.utils.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "resort_day_stats")
public class ResortDayStat extends BaseDaoEnabled<ResortDayStat, Integer> {

    /**
     * Public JSON key for a collection of stats; this class itself only reads the per-stat keys
     * below.
     */
    public static final String KEY_RESORT_DAY_STATS = "resortDayStats";

    /**
     * Keys read from each stat's JSON object in createOrUpdate; they differ from the column names
     * below, which are what the query builders must use.
     */
    private static final String KEY_RESORT_DAY_STAT_ID = "resortDayStatID";
    private static final String KEY_TIME_TAG_ID = "timeTagID";
    private static final String KEY_RESORT_ID = "resortID";
    private static final String KEY_VERTICAL_FEET = "verticalFeet";
    private static final String KEY_LIFTS = "lifts";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_PINS = "pins";
    private static final String KEY_POINTS = "points";
    private static final String KEY_DATE = "date";

    private static final String COLUMN_ID = "resortDayStatID";
    private static final String COLUMN_USER = "user_id";
    private static final String COLUMN_RESORT = "resort_id";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_TIME_TAG_ID = "time_tag_id";

    /**
     * The server-supplied id is the primary key (not generated), so createOrUpdate can look up and
     * overwrite an existing row with it.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    private int resortDayStatID;
    @DatabaseField(columnName = COLUMN_TIME_TAG_ID)
    private int timeTagId;
    /**
     * Stored as the user's foreign id and indexed, since both query methods filter on it.
     */
    @DatabaseField(columnName = COLUMN_USER, canBeNull = false, foreign = true, index = true)
    private User user;
    @DatabaseField(columnName = COLUMN_RESORT, canBeNull = false, foreign = true, index = true)
    private Resort resort;
    /**
     * Stored as epoch milliseconds, so ordering by this column in the queries below is
     * chronological.
     */
    @DatabaseField(columnName = COLUMN_DATE, index = true)
    private long date;
    @DatabaseField
    private int verticalFeet;
    @DatabaseField
    private int lifts;
    @DatabaseField
    private int photos;
    @DatabaseField
    private int pins;
    @DatabaseField
    private int points;

    /**
     * Not persisted; a cached Date built from the millis, kept in step by setDate.
     */
    private Date mRealDate;

    /**
     * Private so instances come from createInstance, which attaches the DAO; ORMLite can still
     * call it reflectively when loading rows.
     */
    private ResortDayStat() {

    }

    public int getResortDayStatID() {
        return resortDayStatID;
    }

    public void setResortDayStatID(int resortDayStatID) {
        this.resortDayStatID = resortDayStatID;
    }

    public int getTimeTagId() {
        return timeTagId;
    }

    public void setTimeTagId(int timeTagId) {
        this.timeTagId = timeTagId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    /**
     * Rows loaded from the database only fill the millis field, so the Date is built lazily on
     * first call; a date never set stays 0 and gives the epoch.
     */
    public Date getDate() {
        if (mRealDate == null) {
            mRealDate = new Date(date);
        }
        return mRealDate;
    }

    /**
     * Updates both the cached Date and the stored millis; date must not be null, since getTime is
     * called on it.
     */
    public void setDate(Date date) {
        mRealDate = date;
        this.date = date.getTime();
    }

    public int getVerticalFeet() {
        return verticalFeet;
    }

    public void setVerticalFeet(int verticalFeet) {
        this.verticalFeet = verticalFeet;
    }

    public int getLifts() {
        return lifts;
    }

    public void setLifts(int lifts) {
        this.lifts = lifts;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public int getPins() {
        return pins;
    }

    public void setPins(int pins) {
        this.pins = pins;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    private static Dao<ResortDayStat, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getResortDayStatDao();
    }

    /**
     * Builds an unsaved instance bound to the DAO so BaseDaoEnabled methods work on it; returns
     * null if the DAO cannot be obtained.
     */
    public static ResortDayStat createInstance(Context context) {
        ResortDayStat result = null;
        try {
            ResortDayStat resortDayStat = new ResortDayStat();
            resortDayStat.setDao(getDao(context));
            result = resortDayStat;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A JSON object without an id gives 0 from optInt, so it maps to row 0; an id not yet stored
     * yields a fresh instance carrying that id.
     */
    public static ResortDayStat createOrUpdate(Context context, User user, JSONObject json) {
        int id = json.optInt(KEY_RESORT_DAY_STAT_ID);
        ResortDayStat rds = ResortDayStat.getById(context, id);

        if (rds == null) {
            rds = ResortDayStat.createInstance(context);
            rds.setResortDayStatID(id);
        }

        // rds is still null only when createInstance failed; the method then returns null without
        // writing.
        if (rds != null) {
            rds.setUser(user);

            // Each field is set only when its key is present, so for an existing row the stored
            // values of omitted keys are kept.
            if (json.has(KEY_RESORT_ID)) {
                rds.setResort(Resort.getById(context, json.optInt(KEY_RESORT_ID)));
            }
            if (json.has(KEY_TIME_TAG_ID)) {
                rds.setTimeTagId(json.optInt(KEY_TIME_TAG_ID));
            }
            if (json.has(KEY_VERTICAL_FEET)) {
                rds.setVerticalFeet(json.optInt(KEY_VERTICAL_FEET));
            }
            if (json.has(KEY_LIFTS)) {
                rds.setLifts(json.optInt(KEY_LIFTS));
            }
            if (json.has(KEY_PHOTOS)) {
                rds.setPhotos(json.optInt(KEY_PHOTOS));
            }
            if (json.has(KEY_PINS)) {
                rds.setPins(json.optInt(KEY_PINS));
            }
            if (json.has(KEY_POINTS)) {
                rds.setPoints(json.optInt(KEY_POINTS));
            }
            if (json.has(KEY_DATE)) {
                rds.setDate(DateUtils.parseNetworkDate(json.optString(KEY_DATE)));
            }

            try {
                // Inserts or updates by primary key, matching the lookup by id above; a failure is
                // printed and the in-memory object is still returned.
                getDao(context).createOrUpdate(rds);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        return rds;
    }

    public static ResortDayStat getById(Context context, int id) {
        ResortDayStat stat = null;
        try {
            stat = getDao(context).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stat;
    }

    /**
     * Sorted by date ascending, with the id breaking ties so stats on the same date come back in a
     * stable order; null on SQLException.
     */
    public static List<ResortDayStat> getByUser(Context context, User user) {
        List<ResortDayStat> stats = null;
        try {
            QueryBuilder<ResortDayStat, Integer> qb = getDao(context).queryBuilder();
            qb.where().eq(COLUMN_USER, user);
            qb.orderBy(COLUMN_DATE, true).orderBy(COLUMN_ID, true);
            stats = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stats;
    }

    /**
     * Picks the single row with the greatest date for this user and resort by ordering descending
     * and limiting to one; null when none match or the query fails.
     */
    public static ResortDayStat getByUserResortForToday(Context context, User user, Resort resort) {
        ResortDayStat stat = null;
        try {
            QueryBuilder<ResortDayStat, Integer> qb = getDao(context).queryBuilder();
            Where<ResortDayStat, Integer> where = qb.where();
            where.eq(COLUMN_USER, user);
            where.and().eq(COLUMN_RESORT, resort);
            qb.orderBy(COLUMN_DATE, false);
            qb.limit(1);
            stat = getDao(context).queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return stat;
    }
}
