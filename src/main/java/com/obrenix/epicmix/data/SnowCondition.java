/*
 * Stores the latest snow report for each resort in the snow_condition table. saveSnowConditions
 * replaces the whole table in one transaction: it clears every stored row, then create builds and
 * inserts one row per report, resolves its resort by id and hands any forecast array to
 * WeatherForecast for that resort. getByResort reads the stored report back for one resort, and
 * SQLExceptions are caught and printed rather than thrown.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = SnowCondition.TABLE)
public class SnowCondition extends BaseDaoEnabled<SnowCondition, Integer> {
	
	private SnowCondition() {}
	
	static final String TABLE = "snow_condition";
	private static final String COLUMN_RESORT = "resort_id";
	
	/**
	 * Key of the report array inside the JSON that saveSnowConditions receives.
	 */
	static final String KEY_SNOW_CONDITIONS = "snowconditions";
	static final String KEY_MID_MOUNTAIN_BASE = "midMountainBase";
	static final String KEY_LAST_48_HOURS = "last48Hours";
	static final String KEY_LAST_7_DAYS = "last7Days";
	static final String KEY_NEW_SNOW = "newSnow";
	static final String KEY_RESORT_ID = "resortID";
	static final String KEY_WEATHER_FORECAST = "weatherForecast";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Auto-refresh loads the full Resort whenever a condition row is read.
	 */
	@DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true)
	private Resort resort;
	
	@DatabaseField
	private int newSnow;
	
	@DatabaseField
	private int last48Hours;
	
	@DatabaseField
	private int last7Days;
	
	@DatabaseField
	private int midMountainBase;

	/**
	 * @return the resort
	 */
	public Resort getResort() {
		return resort;
	}

	/**
	 * @param resort the resort to set
	 */
	public void setResort(Resort resort) {
		this.resort = resort;
	}

	/**
	 * @return the newSnow
	 */
	public int getNewSnow() {
		return newSnow;
	}

	/**
	 * @param newSnow the newSnow to set
	 */
	public void setNewSnow(int newSnow) {
		this.newSnow = newSnow;
	}

	/**
	 * @return the last48Hours
	 */
	public int getLast48Hours() {
		return last48Hours;
	}

	/**
	 * @param last48Hours the last48Hours to set
	 */
	public void setLast48Hours(int last48Hours) {
		this.last48Hours = last48Hours;
	}

	/**
	 * @return the last7Days
	 */
	public int getLast7Days() {
		return last7Days;
	}

	/**
	 * @param last7Days the last7Days to set
	 */
	public void setLast7Days(int last7Days) {
		this.last7Days = last7Days;
	}

	/**
	 * @return the midMountainBase
	 */
	public int getMidMountainBase() {
		return midMountainBase;
	}

	/**
	 * @param midMountainBase the midMountainBase to set
	 */
	public void setMidMountainBase(int midMountainBase) {
		this.midMountainBase = midMountainBase;
	}
	
	private static Dao<SnowCondition, Integer> getDao(Context context) throws SQLException {
		return DatabaseHelper.getInstance(context).getSnowConditionDao();
	}

	public static SnowCondition createInstance(Context context) {
		SnowCondition result = null;
		
		try {
			SnowCondition snowCondition = new SnowCondition();
			snowCondition.setDao(getDao(context));
			result = snowCondition;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static SnowCondition create(Context context, JSONObject json) {
		SnowCondition snowCondition = createInstance(context);
		
		// optInt stores 0 for any missing snow figure.
		snowCondition.setNewSnow(json.optInt(KEY_NEW_SNOW));
		snowCondition.setLast48Hours(json.optInt(KEY_LAST_48_HOURS));
		snowCondition.setLast7Days(json.optInt(KEY_LAST_7_DAYS));
		snowCondition.setMidMountainBase(json.optInt(KEY_MID_MOUNTAIN_BASE));
		
		// A missing resortID becomes 0 and is still passed to Resort.getById.
		int resortId = json.optInt(KEY_RESORT_ID);
		Resort resort = Resort.getById(context, resortId);
		
		snowCondition.setResort(resort);
		
		// Forecasts are saved for the resort before this row is inserted, inside the caller's
		// transaction when called from saveSnowConditions.
		JSONArray weatherForecastsJson = json.optJSONArray(KEY_WEATHER_FORECAST);
		if (weatherForecastsJson != null) {
			WeatherForecast.saveWeatherForecastsForResort(context, weatherForecastsJson, resort);
		}
		
		try {
			snowCondition.create();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return snowCondition;
	}
	
	public static SnowCondition getByResort(Context context, Resort resort) {
		SnowCondition snowCondition = null;
		
		try {
			Dao<SnowCondition, Integer> dao = getDao(context);
			
			QueryBuilder<SnowCondition, Integer> qb = dao.queryBuilder();
			// No limit or ordering, so if a resort has several rows the first one the database
			// returns is used.
			qb.where().eq(COLUMN_RESORT, resort);
			
			List<SnowCondition> list = qb.query();
			
			// An empty result leaves the method returning null, the same as after a query failure.
			if (list.size() > 0) {
				snowCondition = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return snowCondition;
	}
	
	/**
	 * A missing or non-array "snowconditions" value leaves the stored reports untouched.
	 */
	public static void saveSnowConditions(final Context context, JSONObject json) {
		final JSONArray snowConditionsJson = json.optJSONArray(KEY_SNOW_CONDITIONS);
		
		if (snowConditionsJson != null) {
			ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
			
			try {
				TransactionManager.callInTransaction(cs, new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Clears reports for all resorts, so a resort absent from the new array
						// ends with no stored report.
						delete(context);
						
						int len = snowConditionsJson.length();
						for (int i=0; i<len; i++) {
							create(context, snowConditionsJson.optJSONObject(i));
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
	 * A delete builder with no where clause removes every row in the table.
	 */
	public static void delete(Context context) {
		try {
			Dao<SnowCondition, Integer> dao = getDao(context);
			
			DeleteBuilder<SnowCondition, Integer> db = dao.deleteBuilder();
			
			PreparedDelete<SnowCondition> pd = db.prepare();
			
			dao.delete(pd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
