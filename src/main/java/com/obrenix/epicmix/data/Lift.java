/*
 * Stores ski-lift rows in the "lifts" table through ORMLite, and each object carries its own DAO
 * so it can persist itself. Server JSON comes in through saveLifts, which empties the table and
 * rebuilds it in one transaction. It does this by calling create for each array entry. create uses
 * createInstance to attach the DAO and Resort.getById to link the resort. Reads go through
 * getByResort and get. The public database methods catch SQLException, print it and carry on,
 * returning null where nothing was obtained.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "lifts")
public class Lift extends BaseDaoEnabled<Lift, Integer> {
    private static final String COLUMN_LIFT_NAME = "lift_name";
    private static final String COLUMN_RESORT = "resort_id";
    private static final String INDEX_ID = "resort_lift_id";

    /**
     * JSON field names that create reads from one server lift object. They are package-private.
     */
    static final String KEY_LIFT_ID = "liftID";
    static final String KEY_RESORT_ID = "resortID";
    static final String KEY_LIFT_NAME = "liftName";
    static final String KEY_STATUS = "status";
    static final String KEY_TIME_TO_RIDE = "timeToRide";
    private static final String KEY_LIFTS = "lifts";

    //region Class Variables

    @DatabaseField(generatedId = true)
    private int id;

    // Id provided by the server; indexed together with the resort
    @DatabaseField(indexName = INDEX_ID)
    private int liftId;

    /**
     * foreignAutoRefresh loads the linked Resort row whenever a Lift is loaded, so getResort
     * returns a filled-in object rather than one holding only its id.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_RESORT, foreignAutoRefresh = true, indexName = INDEX_ID)
    private Resort resort;

    @DatabaseField(columnName = COLUMN_LIFT_NAME)
    private String liftName;

    @DatabaseField
    private String status;

    @DatabaseField
    private String timeToRide;

    //endregion

    //region Getters / Setters

    public int getId() {
        // Returns the server's liftId, not the generated row id, so callers see the same number
        // the server sent.
        return liftId;
    }

    public void setLiftId(int id) {
        this.liftId = id;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    public String getLiftName() {
        return liftName;
    }

    public void setLiftName(String liftName) {
        this.liftName = liftName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Maps the one-letter status to a drawable. "O" gives the open icon and "X" gives the closed
     * icon. Anything else, including null or "", leaves the result at 0, meaning no matching
     * image.
     */
    public int getStatusResourceId() {
        int id = 0;
        if ("O".equals(status)) {
            id = R.drawable.mix_trail_status_open;
        } else if ("X".equals(status)) {
            id = R.drawable.mix_trail_status_closed;
        }
        return id;
    }

    public String getTimeToRide() {
        return timeToRide;
    }

    public void setTimeToRide(String timeToRide) {
        this.timeToRide = timeToRide;
    }

    //endregion

    // Needed for the base classes
    private Lift() {}

    /**
     * Each call asks the DatabaseHelper singleton for the lift DAO. It throws instead of catching,
     * so each caller decides how a failure is handled.
     */
    private static Dao<Lift, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getLiftDao();
    }

    /**
     * Lifts are built here rather than with new, because BaseDaoEnabled methods such as create()
     * need the DAO set first. Returns null if the DAO cannot be obtained.
     */
    public static Lift createInstance(Context context) {
        Lift result = null;
        try {
            Lift lift = new Lift();
            lift.setDao(getDao(context));
            result = lift;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Missing keys fall back to optInt's 0 and optString's "" instead of failing, so a sparse
     * object still produces a row. The resort is found with Resort.getById using the JSON
     * resortID.
     */
    public static Lift create(Context context, JSONObject json) {
        Lift lift = createInstance(context);
        lift.setLiftId(json.optInt(Lift.KEY_LIFT_ID));
        lift.setResort(Resort.getById(context, json.optInt(Lift.KEY_RESORT_ID)));
        lift.setLiftName(json.optString(Lift.KEY_LIFT_NAME));
        lift.setStatus(json.optString(Lift.KEY_STATUS));
        lift.setTimeToRide(json.optString(Lift.KEY_TIME_TO_RIDE));
        try {
            // Always an insert that receives a fresh generated id, so calling this twice with the
            // same JSON gives two rows unless the table is cleared first, as saveLifts does.
            lift.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lift;
    }

    /**
     * Filters on the resort_id foreign key column. Returns null, not an empty list, if the query
     * throws.
     */
    public static List<Lift> getByResort(Context context, Resort resort) {
        List<Lift> lifts = null;
        try {
            Dao<Lift, Integer> dao = getDao(context);
            QueryBuilder<Lift, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_RESORT, resort);
            lifts = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lifts;
    }

    /**
     * Exact match on lift_name. When several lifts share a name, the first row the query returns
     * is used. A null result means no match or an error.
     */
    public static Lift get(Context context, String liftName) {
        Lift lift = null;
        try {
            Dao<Lift, Integer> dao = getDao(context);
            QueryBuilder<Lift, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_LIFT_NAME, liftName);
            List<Lift> lifts = qb.query();
            if (lifts.size() > 0) {
                lift = lifts.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lift;
    }

    /**
     * If the "lifts" key is absent, the table is left untouched and an empty list is returned.
     * Otherwise the delete and every insert run inside one transaction.
     */
    public static List<Lift> saveLifts(final Context context, JSONObject json) {
        final JSONArray liftsJson = json.optJSONArray(KEY_LIFTS);
        // Presized to the array length. For example, 12 entries give a capacity of 12, and a
        // missing key gives 0.
        final ArrayList<Lift> lifts = new ArrayList<>(liftsJson != null ? liftsJson.length() : 0);
        if (liftsJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    public Void call() throws Exception {
                        // Clearing first removes lifts the server no longer sends, since create
                        // only ever inserts.
                        Lift.delete(context);
                        int len = liftsJson.length();
                        for (int i=0; i<len; i++) {
                            lifts.add(create(context, liftsJson.optJSONObject(i)));
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return lifts;
    }

    /**
     * The DeleteBuilder gets no where clause, so the prepared statement removes every lift row.
     */
    public static void delete(Context context) {
        try {
            Dao<Lift, Integer> dao = getDao(context);
            DeleteBuilder<Lift, Integer> db = dao.deleteBuilder();
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
