/*
 * Keeps resort mountain cameras in the "mountain_camera" table through ORMLite, with each object
 * holding its own DAO from createInstance. saveMountainCameras takes the "mountainCameras" array
 * from server JSON, clears the table and recreates one row per entry with create, all in a single
 * transaction. getByResort reads the cameras back for one resort. Database errors are printed and
 * swallowed, so callers get null or partly built results instead of exceptions.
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

@DatabaseTable(tableName = "mountain_camera")
public class MountainCamera extends BaseDaoEnabled<MountainCamera, Integer> {
    /**
     * JSON keys that create reads from each camera object. Note that imageURLString feeds the
     * imageUrlString field.
     */
    static final String KEY_MOUNTAIN_CAMERA_ID = "mountainCameraID";
    static final String KEY_RESORT_ID = "resortID";
    static final String KEY_CAMERA_NAME = "cameraName";
    static final String KEY_IMAGE_URL_STRING = "imageURLString";
    static final String KEY_VIEW_DESCRIPTION = "viewDescription";
    private static final String KEY_MOUNTAIN_CAMERAS = "mountainCameras";
    private static final String COLUMN_RESORT = "resort_id";

    //region Class Variables

    @DatabaseField(canBeNull = false)
    private int id;

    /**
     * The resort row is loaded together with each camera, so getResort can be used without a
     * separate query.
     */
    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
    private Resort resort;

    @DatabaseField
    private String cameraName;

    @DatabaseField
    private String imageUrlString;

    @DatabaseField
    private String viewDescription;

    //endregion

    //region Getters / Setters

    public int getId() {
        // Returns the server's mountainCameraID as set by create. The database does not generate
        // this value.
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getImageUrlString() {
        return imageUrlString;
    }

    public void setImageUrlString(String imageUrlString) {
        this.imageUrlString = imageUrlString;
    }

    public String getViewDescription() {
        return viewDescription;
    }

    public void setViewDescription(String viewDescription) {
        this.viewDescription = viewDescription;
    }

    //endregion

    // Needed for the base classes
    private MountainCamera() {}

    private static Dao<MountainCamera, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getMountainCameraDao();
    }

    /**
     * Returns null if the DAO cannot be obtained. Otherwise the camera can call create() on
     * itself.
     */
    public static MountainCamera createInstance(Context context) {
        MountainCamera result = null;
        try {
            MountainCamera mountainCamera = new MountainCamera();
            mountainCamera.setDao(getDao(context));
            result = mountainCamera;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Absent keys become 0 or "" through optInt and optString. For example, an entry without
     * viewDescription stores "".
     */
    public static MountainCamera create(Context context, JSONObject json) {
        MountainCamera mountainCamera = createInstance(context);
        mountainCamera.setId(json.optInt(KEY_MOUNTAIN_CAMERA_ID));
        mountainCamera.setResort(Resort.getById(context, json.optInt(KEY_RESORT_ID)));
        mountainCamera.setCameraName(json.optString(KEY_CAMERA_NAME));
        mountainCamera.setImageUrlString(json.optString(KEY_IMAGE_URL_STRING));
        mountainCamera.setViewDescription(json.optString(KEY_VIEW_DESCRIPTION));
        try {
            // Always an insert, so running this twice on the same JSON yields two rows.
            // saveMountainCameras avoids that by deleting first.
            mountainCamera.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mountainCamera;
    }

    /**
     * Filters on the resort_id foreign key. Null comes back only when the query throws.
     */
    public static List<MountainCamera> getByResort(Context context, Resort resort) {
        List<MountainCamera> list = null;
        try {
            Dao<MountainCamera, Integer> dao = getDao(context);
            QueryBuilder<MountainCamera, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_RESORT, resort);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns nothing, unlike Lift.saveLifts. If the array key is absent, no rows are deleted or
     * added.
     */
    public static void saveMountainCameras(final Context context, JSONObject json) {
        final JSONArray mountainCamerasJson = json.optJSONArray(KEY_MOUNTAIN_CAMERAS);
        if (mountainCamerasJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    public Void call() throws Exception {
                        // Wipes every camera for every resort, not only the resorts in this
                        // response, before reinserting.
                        MountainCamera.delete(context);
                        int len = mountainCamerasJson.length();
                        for (int i=0; i<len; i++) {
                            create(context, mountainCamerasJson.optJSONObject(i));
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
     * Uses an unfiltered DeleteBuilder, so every row in the table is removed.
     */
    public static void delete(Context context) {
        try {
            Dao<MountainCamera, Integer> dao = getDao(context);
            DeleteBuilder<MountainCamera, Integer> db = dao.deleteBuilder();
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
