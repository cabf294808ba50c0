/*
 * Links resorts to pins through a resort_pins join table with a generated key, so one resort can
 * hold many pins and one pin can appear at many resorts. Callers insert links with create, look
 * one up with get, and clear a resort's links with deleteForResort; every helper prints and
 * swallows SQLException.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "resort_pins")
public class ResortPin extends BaseDaoEnabled<ResortPin, Integer> {

    /**
     * Query builders filter on these column names rather than on the Java field names.
     */
    public static final String COLUMN_RESORT = "resort_id";
    public static final String COLUMN_PIN = "pin_id";

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * foreignAutoRefresh makes rows loaded by get come back with their Resort and Pin fetched, not
     * just their ids; the indexes serve the filters in deleteForResort and get.
     */
    @DatabaseField(columnName = COLUMN_RESORT, canBeNull = false, foreign = true, foreignAutoRefresh = true, index = true)
    private Resort resort;
    @DatabaseField(columnName = COLUMN_PIN, canBeNull = false, foreign = true, foreignAutoRefresh = true, index = true)
    private Pin pin;

    private ResortPin() {

    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }

    private static Dao<ResortPin, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getResortPinDao();
    }

    public static ResortPin createInstance(Context context) {
        ResortPin result = null;
        try {
            ResortPin resortPin = new ResortPin();
            resortPin.setDao(getDao(context));
            result = resortPin;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * No duplicate check is made, so calling this twice for the same pair stores two rows, and get
     * then returns whichever comes first.
     */
    public static ResortPin create(Context context, Resort resort, Pin pin) {
        ResortPin resortPin = createInstance(context);
        if (resortPin != null) {
            resortPin.setResort(resort);
            resortPin.setPin(pin);
            try {
                resortPin.create();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return resortPin;
    }

    /**
     * Removes every link for the resort in one DELETE statement; the Pin rows themselves are left
     * in place.
     */
    public static void deleteForResort(Context context, Resort resort) {
        try {
            Dao<ResortPin, Integer> dao = getDao(context);
            DeleteBuilder<ResortPin, Integer> db = dao.deleteBuilder();
            db.where().eq(ResortPin.COLUMN_RESORT, resort);
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first link matching both resort and pin, or null when none exists or the query
     * fails.
     */
    public static ResortPin get(Context context, Resort resort, Pin pin) {
        ResortPin rp = null;
        try {
            Dao<ResortPin, Integer> dao = getDao(context);
            QueryBuilder<ResortPin, Integer> qb = dao.queryBuilder();
            qb.where().eq(ResortPin.COLUMN_RESORT, resort).and().eq(ResortPin.COLUMN_PIN, pin);
            rp = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rp;
    }
}
