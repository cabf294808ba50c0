/*
 * Maps a pin a user has earned to one row of the user_pins table through ORMLite. The row stores
 * the user, the pin and the optional resort as foreign keys, and the earn date as epoch
 * milliseconds. Instances come from createInstance, which binds the DAO so that create() works.
 * create fills one instance from a JSON object and inserts it, and saveUserPins does that for each
 * entry of a response's awardedPins array inside one transaction. getByUser filters a user's rows,
 * optionally by resort and calendar day, newest first, and deleteForUser removes all of a user's
 * rows.
 */
package com.obrenix.epicmix.data;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "user_pins")
public class UserPin extends BaseDaoEnabled<UserPin, Integer> implements AwardedPin {
    private static final String TAG = UserPin.class.getSimpleName();

    public static final String ORDER_EARN_DATE = "orderby_date";
    /**
     * getByUser applies no LIMIT for any value of zero or less, so the overloads that want every
     * row pass this.
     */
    public static final int LIMIT_NONE = -1;
    public static final String COLUMN_RESORT = "resort_id";

    public static final String COLUMN_ID = "id";

    private static final String COLUMN_PIN = "pin_id";
    private static final String COLUMN_USER = "user_id";
    private static final String COLUMN_EARN_DATE = "earnDate";

    /**
     * Key of the array in a save-pins response; the keys below name the fields of each element
     * that create reads.
     */
    private static final String KEY_AWARDED_PINS = "awardedPins";
    static final String KEY_AWARDED_PIN_ID = "awardedPinID";
    static final String KEY_PIN_ID = "pinID";
    static final String KEY_DATE = "dateAwarded";
    static final String KEY_RESORT_ID = "resortID";

    /**
     * The primary key is the awardedPinID from the JSON and is not generated, so inserting an id
     * that is already stored makes create() throw.
     */
    @DatabaseField(id = true, columnName = COLUMN_ID, canBeNull = false)
    private int id; // Required pin unique ID
    /**
     * Indexed because every query and delete in this class filters on the user.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true, index = true, canBeNull = false)
    private User user; // reference to owning user
    /**
     * With auto-refresh, a row read from the database comes back with the pin's other fields
     * loaded, not just its id.
     */
    @DatabaseField(columnName = COLUMN_PIN, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Pin pin;
    /**
     * Stored as milliseconds and indexed; getByUser sorts on it and range-checks it for a single
     * day.
     */
    @DatabaseField(columnName = COLUMN_EARN_DATE, index = true)
    private long earnDate;
    /**
     * May be null; getByUser only filters on it when a resort is passed.
     */
    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
    private Resort resort;

    /**
     * Not a column; caches the Date form of earnDate so the same Date object is returned each
     * time.
     */
    private Date mRealEarnDate;

    /**
     * Private no-argument constructor: ORMLite can still build rows through it, but other callers
     * go through createInstance, which attaches the DAO.
     */
    private UserPin() {
        super();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public Pin getPin() {
        return pin;
    }

    @Override
    public void setPin(Pin pin) {
        this.pin = pin;
    }

    @Override
    public void setEarnDate(Date earnDate) {
        // Sets the cache and the stored milliseconds together so they agree; the date must be
        // non-null because getTime() is called on it.
        mRealEarnDate = earnDate;
        this.earnDate = mRealEarnDate.getTime();
    }

    @Override
    public Date getEarnDate() {
        // Rows loaded from the database carry only the milliseconds, so the Date is built on first
        // use and then reused.
        if(mRealEarnDate == null) {
            mRealEarnDate = new Date(earnDate);
        }

        return mRealEarnDate;
    }

    @Override
    public void setResort(Resort resort)
    {
        this.resort = resort;
    }

    @Override
    public Resort getResort()
    {
        return this.resort;
    }

    private static Dao<UserPin, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getUserPinDao();
    }

    /**
     * Returns null if the DAO cannot be obtained; without setDao, the inherited create() cannot
     * insert the row.
     */
    public static UserPin createInstance(Context context) {
        UserPin result = null;

        try {
            UserPin userPin = new UserPin();
            userPin.setDao(getDao(context));

            result = userPin;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Absent keys read as 0 through optInt, so a missing pin or resort id is looked up as id 0.
     * Returns null only when createInstance fails; otherwise it returns the item even if the
     * insert failed.
     */
    public static UserPin create(final Context context, final User user, JSONObject json) {
        UserPin item = UserPin.createInstance(context);

        if(item != null) {
            item.setUser(user);
            item.setId(json.optInt(KEY_AWARDED_PIN_ID));
            item.setPin(Pin.getById(context, json.optInt(KEY_PIN_ID)));
            item.setResort(Resort.getById(context, json.optInt(KEY_RESORT_ID)));
            item.setEarnDate(DateUtils.parseNetworkDate(json.optString(KEY_DATE)));

            // A failed insert, for example a duplicate id, is logged with its ids and names and
            // then swallowed, so a single bad entry does not stop the loop in saveUserPins.
            try {
                item.create();
            } catch (SQLException e) {

                Log.e(TAG, String.format("UserPin Failed(%d): %d, %s, %s, %s, %s",
                                                json.optInt(KEY_PIN_ID),
                                                item.getId(),
                                                user.getId(),
                                                item.getPin() == null ? "null pin" : item.getPin().getName(),
                                                item.getResort() == null ? "null resort" : item.getResort().getName(),
                                                item.getEarnDate()
                                                ));
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * A response without an awardedPins array yields an empty list. Entries whose insert failed
     * are still added to the list, so its size is the number of entries processed, not the number
     * saved.
     */
    public static List<UserPin> saveUserPins(final Context context, final User user, JSONObject savePinResponseJSONObject) {

        final JSONArray pinsJson = savePinResponseJSONObject.optJSONArray(KEY_AWARDED_PINS);

        final ArrayList<UserPin> userPins = new ArrayList<>(pinsJson != null ? pinsJson.length() : 0);

        if(pinsJson != null) {
            DatabaseHelper dh = DatabaseHelper.getInstance(context);
            ConnectionSource cs = dh.getConnectionSource();

            try {
                // Grouping the inserts in one transaction lets them commit together instead of as
                // one commit per row.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for(int i = 0; i < pinsJson.length(); ++i) {
                            JSONObject iJSONPin = (JSONObject)pinsJson.get(i);
                            UserPin pin = UserPin.create(context,user,iJSONPin);
                            userPins.add(pin);
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return userPins;
    }

    /**
     * Builds user = ?, then AND resort = ? if a resort is given, then AND earnDate in that day if
     * a date is given. Returns null when the query throws, otherwise a list that may be empty.
     */
    public static List<UserPin> getByUser(Context context, User user, Resort resort, Date date, int limit) {
        List<UserPin> pins = null;

        DatabaseHelper dh = DatabaseHelper.getInstance(context);

        try {
            QueryBuilder<UserPin, Integer> userPinQB = dh.getUserPinDao().queryBuilder();
            Where<UserPin, Integer> where = userPinQB.where();
            where.eq(COLUMN_USER, user);

            if(resort != null) {
                where.and().eq(COLUMN_RESORT, resort);
            }

            // false means descending, so the most recently earned pin comes first.
            userPinQB.orderBy(COLUMN_EARN_DATE, false);

            // Example: a date at 14:30 gives begin 00:00:00.000 and end 23:59:59.999 of that day
            // in DateUtils' default time zone; between is inclusive, so both ends match.
            if(date != null) {
                TimeZone tz = DateUtils.getDefaultTimeZone();
                Calendar begin = Calendar.getInstance(tz);
                begin.setTime(date);
                begin.set(Calendar.HOUR_OF_DAY, begin.getActualMinimum(Calendar.HOUR_OF_DAY));
                begin.set(Calendar.MINUTE, begin.getActualMinimum(Calendar.MINUTE));
                begin.set(Calendar.SECOND, begin.getActualMinimum(Calendar.SECOND));
                begin.set(Calendar.MILLISECOND, begin.getActualMinimum(Calendar.MILLISECOND));

                Calendar end = Calendar.getInstance(tz);
                end.setTime(date);
                end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
                end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
                end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
                end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));

                where.and().between(COLUMN_EARN_DATE, begin.getTimeInMillis(), end.getTimeInMillis());
            }

            // LIMIT_NONE and 0 both skip this, returning every matching row.
            if(limit > 0) {
                userPinQB.limit((long)limit);
            }

            pins = userPinQB.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return pins;
    }

    public static List<UserPin> getByDateResort(Context context, User user, Date date, Resort resort)
    {
        // Passes the date and resort on and applies no limit.
        return UserPin.getByUser(context, user, resort, date, LIMIT_NONE);
    }

    public static List<UserPin> getByUser(Context context, User user, Resort resort) {
        return UserPin.getByUser(context, user, resort, null, LIMIT_NONE);
    }

    public static List<UserPin> getByUser(Context context, User user, int limit) {
        // Every resort and every date, newest first, capped at limit when it is positive.
        return UserPin.getByUser(context, user, null, null, limit);
    }

    /**
     * Deletes every row of this user in a single statement; an error is only printed.
     */
    public static void deleteForUser(Context context, User user) {
        try {
            Dao<UserPin, Integer> dao = getDao(context);
            DeleteBuilder<UserPin, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_USER, user);

            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
