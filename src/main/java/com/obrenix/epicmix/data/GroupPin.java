/*
 * Maps group pin awards to the group_pins table and builds them from server JSON. Each award row
 * links a group to a pin, an optional resort and an earn date. saveGroupPins runs create once per
 * element of the awards array inside one database transaction, and create fills the fields and
 * inserts the row. getByGroup reads a group's awards back, newest first, with optional resort and
 * count limits, and deleteForGroup removes them all. The earn date is stored as epoch milliseconds
 * in earnDate and cached as a Date in mRealEarnDate, so both fields must be kept in step through
 * setEarnDate.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A pin awarded to a group
 *
 */
@DatabaseTable(tableName = "group_pins")
public class GroupPin extends BaseDaoEnabled<GroupPin, Integer> implements AwardedPin {

    // Int value of no limit
    public static final int LIMIT_NONE = -1;

    // Column names
    public static final String ORDER_EARN_DATE = "orderby_date";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_RESORT = "resort_id";
    private static final String COLUMN_PIN = "pin_id";
    private static final String COLUMN_GROUP = "group_id";
    private static final String COLUMN_EARN_DATE = "earnDate";

    // JSON keys
    static final String KEY_DATE = "dateAwarded";
    static final String KEY_RESORT_ID = "resortID";
    /**
     * Holds the award row's own id, which create stores as the primary key; KEY_PIN_ID holds the
     * id of the pin itself.
     */
    static final String KEY_AWARDED_PIN_ID = "groupPinID";
    static final String KEY_PIN_ID = "pinID";
    private static final String KEY_AWARDED_PINS = "groupAwardedPins";

    private static final String TAG = GroupPin.class.getSimpleName();

    /**
     * Not generated: the id comes from the JSON, so inserting an id that already exists makes
     * create() throw, and GroupPin.create logs that case.
     */
    @DatabaseField(columnName = COLUMN_ID, canBeNull = false, id = true)
    private int id;

    /**
     * Pin and resort are auto-refreshed when rows are loaded, but group is not, so a queried
     * GroupPin's group has only its id filled in.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_PIN, foreign = true, foreignAutoRefresh = true)
    private Pin pin;

    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
    private Resort resort;

    @DatabaseField(columnName = COLUMN_GROUP, canBeNull = false, foreign = true, index = true)
    private Group group;

    /**
     * Indexed because getByGroup sorts on this column.
     */
    @DatabaseField(columnName = COLUMN_EARN_DATE, index = true)
    private long earnDate;

    /**
     * Not persisted; a row loaded from the database starts with this null until getEarnDate
     * rebuilds it.
     */
    private Date mRealEarnDate;

    /**
     * Private, so callers go through createInstance and get an object whose DAO is set, which
     * create() needs.
     */
    private GroupPin() {
    }

    /*
     * Unique group award id, unrelated to the pin id
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group value) {
        this.group = value;
    }

    // AwardedPin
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
        // The argument must be non-null, since getTime is called on it to fill the stored column.
        this.mRealEarnDate = earnDate;
        this.earnDate = this.mRealEarnDate.getTime();
    }

    @Override
    public Date getEarnDate() {
        // The Date is rebuilt lazily from the stored milliseconds and cached; a row with no date
        // stored yields the epoch, since the long defaults to 0.
        if (null == mRealEarnDate)
            mRealEarnDate = new Date(earnDate);
        return mRealEarnDate;
    }

    @Override
    public void setResort(Resort resort) {
        this.resort = resort;
    }

    @Override
    public Resort getResort() {
        return resort;
    }

    private static Dao<GroupPin, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getGroupPinDao();
    }

    /**
     * Returns null when the DAO cannot be obtained, so callers must check before use.
     */
    public static GroupPin createInstance(Context context) {
        GroupPin result = null;
        try {
            GroupPin groupPin = new GroupPin();
            groupPin.setDao(getDao(context));
            result = groupPin;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * optInt gives 0 for a missing key, so a missing award id becomes id 0. The item is returned
     * whether or not the insert succeeded.
     */
    public static GroupPin create(Context context, Group group, JSONObject json) {

        GroupPin item = GroupPin.createInstance(context);
        if (null != item) {
            item.setGroup(group);
            item.setId(json.optInt(GroupPin.KEY_AWARDED_PIN_ID));
            item.setPin(Pin.getById(context, json.optInt(GroupPin.KEY_PIN_ID)));
            item.setResort(Resort.getById(context, json.optInt(GroupPin.KEY_RESORT_ID)));
            item.setEarnDate(DateUtils.parseNetworkDate(json.optString(GroupPin.KEY_DATE)));

            try {
                item.create();
            } catch (SQLException e) {

                try {
                    // toString(2) pretty-prints with an indent of 2 and can throw JSONException,
                    // hence the nested try.
                    Log.e(TAG, String.format("Pin: %s, Group: %s, json: %s", item.getPin(), group, json.toString(2)));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return item;
    }

    public static void saveGroupPins(final Context context, final Group group, final JSONObject json) {

        // A missing or non-array value makes optJSONArray return null, and then nothing is saved.
        final JSONArray pinsJson = json.optJSONArray(GroupPin.KEY_AWARDED_PINS);

        if (null != pinsJson) {

            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {

                // Run all inserts in a single transaction
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        // create catches its own insert errors, so one failing row does not end
                        // the loop or roll back the rows already inserted.
                        for (int i = 0; i < pinsJson.length(); i++) {

                            JSONObject iJSONPin = (JSONObject) pinsJson.get(i);
                            GroupPin.create(context, group, iJSONPin);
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
     * Filters by group and, when resort is non-null, by resort, newest earn date first. A limit
     * above 0 caps the count: limit 5 with 8 matching rows returns the 5 most recent, while
     * LIMIT_NONE or 0 returns all 8. Returns null on a query error and an empty list when nothing
     * matches.
     */
    public static List<GroupPin> getByGroup(Context context, Group group, Resort resort, int limit) {

        List<GroupPin> pins = null;

        DatabaseHelper dh = DatabaseHelper.getInstance(context);

        try {

            QueryBuilder<GroupPin, Integer> groupPinQB = dh.getGroupPinDao().queryBuilder();
            Where<GroupPin, Integer> where = groupPinQB.where();

            where.eq(COLUMN_GROUP, group);

            if (null != resort)
                where.and().eq(COLUMN_RESORT, resort);

            // false sorts descending, putting the latest award first.
            groupPinQB.orderBy(COLUMN_EARN_DATE, false);

            if (limit > 0)
                groupPinQB.limit(limit);

            pins = groupPinQB.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return pins;
    }

    public static List<GroupPin> getByGroup(Context context, Group group, Resort resort) {
        return getByGroup(context, group, resort, LIMIT_NONE);
    }

    public static List<GroupPin> getByGroup(Context context, Group group, int limit) {
        return getByGroup(context, group, null, limit);
    }

    /**
     * Issues one DELETE for all rows of the group; errors are only printed.
     */
    public static void deleteForGroup(Context context, Group group) {

        try {

            Dao<GroupPin, Integer> dao = getDao(context);

            DeleteBuilder<GroupPin, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_GROUP, group);
            dao.delete(db.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
