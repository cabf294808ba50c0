/*
 * Stores ski runs and groups them under Terrain rows, rebuilding both tables from a server JSON
 * response in saveRuns. saveRuns clears terrains and runs inside one transaction, then creates a
 * run per element of the terrains array. create finds or makes the Terrain for each run through
 * the static allTerrain map, which is set only while saveRuns is running. The getters turn a run's
 * numeric type and status code into drawable ids for display.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "runs")
public class Run extends BaseDaoEnabled<Run, Integer> {
    /**
     * The response array holding the runs is named terrains, and each element carries its
     * terrain's name alongside the run fields.
     */
    static final String KEY_RUNS = "terrains";
    static final String KEY_TERRAIN_NAME = "terrainName";
    static final String KEY_RUN_ID = "runID";
    static final String KEY_GROOMED = "groomed";
    static final String KEY_RUN_NAME = "runName";
    static final String KEY_RUN_TYPE = "runType";
    static final String KEY_STATUS = "status";
    static final String KEY_RESORT_ID = "resortID";

    private static final String COLUMN_TERRAIN = "terrain_id";
    static final String COLUMN_ID = "run_id";

    /**
     * Run type codes from the server; getTypeResourceId folds these six codes into four trail
     * icons.
     */
    private static final int TYPE_GREEN = 1;
    private static final int TYPE_BLUE = 2;
    private static final int TYPE_BLUE_BLACK = 6;
    private static final int TYPE_BLACK = 3;
    private static final int TYPE_BLACK_EX = 5;
    private static final int TYPE_DOUBLE_BLACK = 4;

    /**
     * Local generated key; the server's id lives in runId, which is what getId returns.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = COLUMN_ID)
    private int runId;
    @DatabaseField(columnName = COLUMN_TERRAIN, foreign = true, foreignAutoRefresh = true, index = true)
    private Terrain terrain;
    @DatabaseField
    private String groomed;
    @DatabaseField
    private String runName;
    @DatabaseField
    private int runType;
    @DatabaseField
    private String status;

    /**
     * Cache from "terrainName/resortId" to the Terrain created during the current saveRuns call;
     * null outside it, so create can only run from there.
     */
    private static HashMap<String, Terrain> allTerrain;

    private Run() {

    }

    /**
     * Returns the server run id, not the generated primary key.
     */
    public int getId() {
        return runId;
    }

    public void setRunId(int id) {
        this.runId = id;
    }

    public Terrain getTerrain() {
        return terrain;
    }

    public void setTerrain(Terrain terrain) {
        this.terrain = terrain;
    }

    public String getGroomed() {
        return groomed;
    }

    public void setGroomed(String groomed) {
        this.groomed = groomed;
    }

    public String getName() {
        return runName;
    }

    public void setName(String runName) {
        this.runName = runName;
    }

    /**
     * Codes 2 and 6 share the blue icon, and 4 and 5 the double black one; any other code,
     * including the 0 optInt gives for a missing runType, returns 0.
     */
    public int getTypeResourceId() {
        int id = 0;
        switch (runType) {
            case TYPE_GREEN:
                id = R.drawable.mix_trail_green;
                break;
            case TYPE_BLUE:
            case TYPE_BLUE_BLACK:
                id = R.drawable.mix_trail_blue;
                break;
            case TYPE_BLACK:
                id = R.drawable.mix_trail_black;
                break;
            case TYPE_DOUBLE_BLACK:
            case TYPE_BLACK_EX:
                id = R.drawable.mix_trail_doubleblack;
                break;
        }

        return id;
    }

    public void setType(int type) {
        this.runType = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * "O" maps to the open icon and "X" to the closed one; any other code, including the empty
     * string optString gives for a missing status, returns 0.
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

    private static Dao<Run, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getRunDao();
    }

    private static Run createInstance(Context context) {
        Run result = null;
        try {
            Run run = new Run();
            run.setDao(getDao(context));
            result = run;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Run create(Context context, JSONObject json) {
        Run run = createInstance(context);
        run.setRunId(json.optInt(KEY_RUN_ID));
        run.setGroomed(json.optString(KEY_GROOMED));
        run.setName(json.optString(KEY_RUN_NAME));
        run.setType(json.optInt(KEY_RUN_TYPE));
        run.setStatus(json.optString(KEY_STATUS));

        int resortId = json.optInt(KEY_RESORT_ID);
        String terrainName = json.optString(KEY_TERRAIN_NAME);

        // Terrains are shared by runs with the same name at the same resort
        String key = String.format("%s/%d", terrainName, resortId);

        // For example terrainName "Back Bowls" with resortID 7 gives the key "Back Bowls/7", so a
        // later run with the same pair reuses this Terrain instead of adding another row.
        Terrain terrain = allTerrain.get(key);
        if (terrain == null) {
            Resort resort = Resort.getById(context, resortId);
            terrain = Terrain.create(context, resort, terrainName);
            allTerrain.put(key, terrain);
        }

        run.setTerrain(terrain);

        try {
            run.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return run;
    }

    public static void saveRuns(final Context context, final JSONObject json) {
        final JSONArray runsJson = json.optJSONArray(KEY_RUNS);
        final ArrayList<Run> runs = new ArrayList<>(runsJson != null ? runsJson.length() : 0);
        if (runsJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // A fresh map per rebuild, since the tables are emptied just after and
                        // Terrain objects from an earlier call would point at deleted rows.
                        allTerrain = new HashMap<>();
                        // Both tables are cleared before any inserts, so the rebuilt runs and
                        // terrains replace the previous data rather than add to it.
                        Terrain.delete(context);
                        Run.delete(context);

                        int len = runsJson.length();
                        for (int i = 0; i < len; i++) {
                            runs.add(Run.create(context, runsJson.optJSONObject(i)));
                        }

                        // Cleared after the loop so the cache does not outlive the transaction.
                        allTerrain = null;

                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The delete builder has no where clause, so every run row is removed.
     */
    public static void delete(Context context) {
        try {
            Dao<Run, Integer> dao = getDao(context);
            DeleteBuilder<Run, Integer> db = dao.deleteBuilder();
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
