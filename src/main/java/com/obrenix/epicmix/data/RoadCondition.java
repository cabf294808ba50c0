/*
 * Keeps a table of road camera reports, each with camera name, image URL, condition text and
 * route, linked to a resort. saveRoadConditions replaces the whole table from a server response
 * inside one transaction: it deletes every row, then creates one row per element of the
 * roadConditions array. getByResort reads them back for a single resort, and all helpers print
 * SQLException rather than throwing.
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

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "road_condition")
public class RoadCondition extends BaseDaoEnabled<RoadCondition, Integer> {

    /**
     * Keys read from each element's JSON object in create; optString turns a missing key into an
     * empty string and optInt turns it into 0.
     */
    static final String KEY_ROAD_CAMERA_ID = "roadCameraID";
    static final String KEY_ROAD_CAMERA_NAME = "roadCameraName";
    static final String KEY_IMAGE_URL_STRING = "imageURLString";
    static final String KEY_ROAD_CONDITION = "roadCondition";
    static final String KEY_ROUTE_NAME = "routeName";
    static final String KEY_RESORT_ID = "resortID";

    /**
     * Name of the array in the response whose elements replace the table's contents.
     */
    private static final String KEY_ROAD_CONDITIONS = "roadConditions";

    private static final String COLUMN_RESORT = "resort_id";

    /**
     * Camera id from the server; it is not a key, so repeated ids are stored as separate rows.
     */
    @DatabaseField(canBeNull = false)
    private int roadCameraId;
    @DatabaseField
    private String roadCameraName;
    @DatabaseField
    private String imageUrlString;
    @DatabaseField
    private String roadCondition;
    @DatabaseField
    private String routeName;
    /**
     * Resort link, auto-refreshed on load so rows from getByResort come back with their Resort
     * fetched.
     */
    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
    private Resort resort;

    private RoadCondition() {

    }

    public int getRoadCameraId() {
        return roadCameraId;
    }

    public void setRoadCameraId(int roadCameraId) {
        this.roadCameraId = roadCameraId;
    }

    public String getRoadCameraName() {
        return roadCameraName;
    }

    public void setRoadCameraName(String roadCameraName) {
        this.roadCameraName = roadCameraName;
    }

    public String getImageUrlString() {
        return imageUrlString;
    }

    public void setImageUrlString(String imageUrlString) {
        this.imageUrlString = imageUrlString;
    }

    public String getRoadCondition() {
        return roadCondition;
    }

    public void setRoadCondition(String roadCondition) {
        this.roadCondition = roadCondition;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    private static Dao<RoadCondition, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getRoadConditionDao();
    }

    public static RoadCondition createInstance(Context context) {
        RoadCondition result = null;
        try {
            RoadCondition roadCondition = new RoadCondition();
            roadCondition.setDao(getDao(context));
            result = roadCondition;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every call inserts a new row without looking for an existing one, which is why
     * saveRoadConditions clears the table first.
     */
    public static RoadCondition create(Context context, JSONObject json) {
        RoadCondition roadCondition = createInstance(context);
        roadCondition.setRoadCameraId(json.optInt(KEY_ROAD_CAMERA_ID));
        roadCondition.setRoadCameraName(json.optString(KEY_ROAD_CAMERA_NAME));
        roadCondition.setImageUrlString(json.optString(KEY_IMAGE_URL_STRING));
        roadCondition.setRoadCondition(json.optString(KEY_ROAD_CONDITION));
        roadCondition.setRouteName(json.optString(KEY_ROUTE_NAME));
        roadCondition.setResort(Resort.getById(context, json.optInt(KEY_RESORT_ID)));

        try {
            roadCondition.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return roadCondition;
    }

    /**
     * Filters on the resort_id column; returns null, not an empty list, when the query fails.
     */
    public static List<RoadCondition> getByResort(Context context, Resort resort) {
        List<RoadCondition> list = null;
        try {
            Dao<RoadCondition, Integer> dao = getDao(context);
            QueryBuilder<RoadCondition, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_RESORT, resort);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Nothing changes when the roadConditions array is absent, so a response without it leaves the
     * stored conditions intact.
     */
    public static void saveRoadConditions(final Context context, final JSONObject json) {
        final JSONArray roadConditionsJson = json.optJSONArray(KEY_ROAD_CONDITIONS);
        if (roadConditionsJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                // Delete and inserts share one transaction, so an exception escaping call rolls
                // back the delete along with any inserts; errors that create catches itself do not
                // escape and so cause no rollback.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Clears every resort's conditions, not just those named in the response.
                        RoadCondition.delete(context);

                        int len = roadConditionsJson.length();
                        for (int i = 0; i < len; i++) {
                            RoadCondition.create(context, roadConditionsJson.optJSONObject(i));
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
     * The delete builder has no where clause, so this empties the whole table.
     */
    public static void delete(Context context) {
        try {
            Dao<RoadCondition, Integer> dao = getDao(context);
            DeleteBuilder<RoadCondition, Integer> db = dao.deleteBuilder();
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
