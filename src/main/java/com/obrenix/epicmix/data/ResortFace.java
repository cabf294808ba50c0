/*
 * Persists a named face belonging to a resort as a resort_faces row, built from a server JSON
 * object by create and tied to its resort by a foreign key.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONObject;

@DatabaseTable(tableName = "resort_faces")
public class ResortFace extends BaseDaoEnabled<ResortFace, Integer> {

    /**
     * JSON keys read by create; a missing faceID yields 0 and a missing faceName an empty string,
     * from optInt and optString.
     */
    static final String KEY_ID = "faceID";
    static final String KEY_NAME = "faceName";

    @DatabaseField(canBeNull = false, id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(canBeNull = false, foreign = true)
    private Resort mountain;

    private ResortFace() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public Resort getMountain() {
        return mountain;
    }

    public void setMountain(Resort mountain) {
        this.mountain = mountain;
    }

    /**
     * Returns null when the DAO is unavailable, which create checks before filling fields.
     */
    public static ResortFace createInstance(Context context) {
        ResortFace result = null;
        try {
            ResortFace face = new ResortFace();
            face.setDao(DatabaseHelper.getInstance(context).getResortFaceDao());
            result = face;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ResortFace create(Context context, JSONObject json, Resort mountain) {
        ResortFace face = createInstance(context);
        if (face != null) {
            face.setId(json.optInt(KEY_ID));
            face.setName(json.optString(KEY_NAME));
            face.setMountain(mountain);
            try {
                // create() only inserts, so an id already in the table fails; the error is printed
                // and the unsaved face is still returned.
                face.create();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return face;
    }
}
