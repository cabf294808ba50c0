/*
 * Stores a resort's daily weather forecasts in the weather_forecast table through ORMLite: one row
 * per JSON forecast object, with a generated id and a link to its resort.
 * saveWeatherForecastsForResort replaces a resort's forecasts by deleting its rows and then
 * inserting one row per array entry through create, all in one transaction. create builds each
 * instance through createInstance, which attaches the DAO that the inherited create() needs.
 * getByResort reads a resort's rows back, and delete empties the whole table.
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

@DatabaseTable(tableName = "weather_forecast")
public class WeatherForecast extends BaseDaoEnabled<WeatherForecast, Integer> {
    private static final String COLUMN_RESORT = "resort_id";

    static final String KEY_DAY_CODE = "dayCode";
    static final String KEY_DAY_DESCRIPTION = "dayDescription";
    static final String KEY_FORECAST_STRING = "forecastString";
    static final String KEY_ICON_NAME = "iconName";
    static final String KEY_SUMMARY_DESCRIPTION = "summaryDescription";
    static final String KEY_TEMPERATURE_HIGH = "temperatureHigh";
    static final String KEY_TEMPERATURE_LOW = "temperatureLow";

    /**
     * The id is generated, so each save inserts new rows; old forecasts go away only through
     * deleteForResort or delete.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * With auto-refresh, a loaded forecast comes back with the resort's fields filled, not just
     * its id.
     */
    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
    private Resort resort;
    /**
     * Columns without a columnName take the field name, which here matches the JSON key the value
     * comes from.
     */
    @DatabaseField
    private int dayCode;
    @DatabaseField
    private String dayDescription;
    @DatabaseField
    private String forecastString;
    @DatabaseField
    private String iconName;
    @DatabaseField
    private String summaryDescription;
    @DatabaseField
    private int temperatureHigh;
    @DatabaseField
    private int temperatureLow;

    /**
     * Private so instances come from createInstance with a DAO attached; ORMLite can still call it
     * when loading rows.
     */
    private WeatherForecast() {
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    public int getDayCode() {
        return dayCode;
    }

    public void setDayCode(int dayCode) {
        this.dayCode = dayCode;
    }

    public String getDayDescription() {
        return dayDescription;
    }

    public void setDayDescription(String dayDescription) {
        this.dayDescription = dayDescription;
    }

    public String getForecastString() {
        return forecastString;
    }

    public void setForecastString(String forecastString) {
        this.forecastString = forecastString;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getSummaryDescription() {
        return summaryDescription;
    }

    public void setSummaryDescription(String summaryDescription) {
        this.summaryDescription = summaryDescription;
    }

    public int getTemperatureHigh() {
        return temperatureHigh;
    }

    public void setTemperatureHigh(int temperatureHigh) {
        this.temperatureHigh = temperatureHigh;
    }

    public int getTemperatureLow() {
        return temperatureLow;
    }

    public void setTemperatureLow(int temperatureLow) {
        this.temperatureLow = temperatureLow;
    }

    private static Dao<WeatherForecast, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getWeatherForecastDao();
    }

    /**
     * Returns null if the DAO cannot be obtained.
     */
    public static WeatherForecast createInstance(Context context) {
        WeatherForecast result = null;

        try {
            WeatherForecast weatherForecast = new WeatherForecast();
            weatherForecast.setDao(getDao(context));

            result = weatherForecast;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Absent keys are stored as defaults rather than failing: optInt gives 0 and optString gives
     * an empty string. All setters run before create() so the inserted row holds them. An insert
     * failure is only printed, and the instance is returned whether or not it was saved.
     */
    public static WeatherForecast create(Context context, JSONObject json, Resort resort) {

        WeatherForecast weatherForecast = createInstance(context);
        weatherForecast.setResort(resort);
        weatherForecast.setDayCode(json.optInt(KEY_DAY_CODE));
        weatherForecast.setDayDescription(json.optString(KEY_DAY_DESCRIPTION));
        weatherForecast.setForecastString(json.optString(KEY_FORECAST_STRING));
        weatherForecast.setIconName(json.optString(KEY_ICON_NAME));
        weatherForecast.setSummaryDescription(json.optString(KEY_SUMMARY_DESCRIPTION));
        weatherForecast.setTemperatureHigh(json.optInt(KEY_TEMPERATURE_HIGH));
        weatherForecast.setTemperatureLow(json.optInt(KEY_TEMPERATURE_LOW));

        try {
            weatherForecast.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return weatherForecast;
    }

    /**
     * No ORDER BY is set, so the row order is whatever the database returns. Returns null when the
     * query throws.
     */
    public static List<WeatherForecast> getByResort(Context context, Resort resort) {
        List<WeatherForecast> list = null;

        try {
            Dao<WeatherForecast, Integer> dao = getDao(context);
            QueryBuilder<WeatherForecast, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_RESORT, resort);

            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * A null array does nothing and keeps the resort's existing forecasts.
     */
    public static void saveWeatherForecastsForResort(final Context context, final JSONArray weatherForecastsJson, final Resort resort) {
        if(weatherForecastsJson != null) {
            DatabaseHelper dh = DatabaseHelper.getInstance(context);
            ConnectionSource cs = dh.getConnectionSource();

            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The delete runs first, inside the same transaction as the inserts, so a
                        // reader sees either the old set or the new set commit. deleteForResort
                        // and create catch their own SQLExceptions, so a failure in either does
                        // not roll back the rest.
                        deleteForResort(context, resort);

                        int len = weatherForecastsJson.length();
                        for (int i = 0; i < len; i++) {
                            WeatherForecast.create(context, weatherForecastsJson.optJSONObject(i), resort);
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
     * Removes every forecast row linked to this resort in one statement; an error is only printed.
     */
    public static void deleteForResort(Context context, Resort resort) {
        try {
            Dao<WeatherForecast, Integer> dao = getDao(context);
            DeleteBuilder<WeatherForecast, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_RESORT, resort);

            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delete builder has no where clause, so this removes every forecast for every resort.
     */
    public static void delete(Context context) {
        try {
            Dao<WeatherForecast, Integer> dao = getDao(context);
            DeleteBuilder<WeatherForecast, Integer> db = dao.deleteBuilder();

            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
