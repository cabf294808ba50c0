/*
 * Maps pin records to the ORMLite "pins" table, builds them from JSON, and links each pin to
 * resorts through ResortPin rows. preloadTable reads a raw JSON resource and passes it to
 * savePins. savePins then calls create for each pin on a background thread inside one transaction,
 * and adds any missing ResortPin link for each listed resort id. The query methods read the table
 * back, filtering on the awardable column and sorting by name. Database and parse errors are
 * printed rather than thrown, so callers see null results or unsaved objects.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "pins")
public class Pin extends BaseDaoEnabled<Pin, Integer> implements PreloadableTable {
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_AWARDABLE = "awardable";
	public static final String KEY_RESORT_PINS = "resortPins";
	public final static int LIMIT_NO_LIMIT = -1;
	
	/**
	 * Keys of the incoming JSON objects, which differ from the column names: the id arrives as
	 * pinID and is stored in column id.
	 */
	private static final String KEY_ID = "pinID";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE_URL = "largeImageURLString";
	private static final String KEY_SMALL_IMAGE_URL = "smallImageURLString";
	private static final String KEY_PATTERN_URL = "patternImageURLString";
	private static final String KEY_POINTS = "points";
	private static final String KEY_AWARDABLE = "awardable";

	/**
	 * The primary key comes straight from the JSON pinID, so createOrUpdate replaces a stored pin
	 * with the same id instead of adding a row.
	 */
	@DatabaseField(columnName = COLUMN_ID, id = true, uniqueIndex = true, canBeNull = false)
	private int id;

	@DatabaseField(columnName = COLUMN_NAME, index = true)
	private String name;

	@DatabaseField
	private String description;

	@DatabaseField
	private String imageUrl;

	@DatabaseField
	private String smallImageUrl;

	@DatabaseField
	private String patternUrl;

	@DatabaseField
	private int points;

	/**
	 * Boxed, but create always sets it, with false when the JSON has no awardable key; the
	 * filtered queries compare this column for equality.
	 */
	@DatabaseField(columnName = COLUMN_AWARDABLE)
	private Boolean awardable;

	/**
	 * Private so instances come from createInstance, which attaches the DAO that BaseDaoEnabled
	 * methods need.
	 */
	private Pin() {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getPatternUrl() {
		return patternUrl;
	}

	public void setPatternUrl(String patternUrl) {
		this.patternUrl = patternUrl;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public Boolean getAwardable() {
		return awardable;
	}

	public void setAwardable(Boolean awardable) {
		this.awardable = awardable;
	}

	private static Dao<Pin, Integer> getDao(Context context) throws SQLException {
		return DatabaseHelper.getInstance(context).getPinDao();
	}

	/**
	 * Returns null when the DAO cannot be obtained, which create checks before filling fields.
	 */
	public static Pin createInstance(Context context) {
		Pin result = null;
		try {
			Pin pin = new Pin();
			pin.setDao(getDao(context));
			result = pin;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Missing keys fall back to the org.json defaults: 0 for ints and an empty string for strings.
	 * A pin without pinID is therefore stored with id 0. The object is returned even if the
	 * createOrUpdate write fails.
	 */
	public static Pin create(final Context context, final JSONObject json) {
		final Pin item = createInstance(context);

		if (item != null) {
			item.setId(json.optInt(KEY_ID));
			item.setName(json.optString(KEY_NAME));
			item.setDescription(json.optString(KEY_DESCRIPTION));
			item.setImageUrl(json.optString(KEY_IMAGE_URL));
			item.setSmallImageUrl(json.optString(KEY_SMALL_IMAGE_URL));
			item.setPatternUrl(json.optString(KEY_PATTERN_URL));
			item.setAwardable(json.optBoolean(KEY_AWARDABLE, false));
			item.setPoints(json.optInt(KEY_POINTS));

			// save instance into database
			try {
				getDao(context).createOrUpdate(item);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return item;
	}


	/**
	 * Returns before anything is written: the parse runs on the calling thread, but all inserts
	 * run on a new thread. Malformed JSON or a missing pins array leaves the database untouched.
	 */
	public static void savePins(final Context context, final String jsonString) {
		JSONObject json = null;

		try {
			json = new JSONObject(jsonString);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}

		if (json != null) {
			final JSONArray jsonPins = json.optJSONArray("pins");

			if (jsonPins != null) {
				final ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();

				new Thread(new Runnable() {
					public void run() {
						try {
							// One transaction covers every pin and its links, so an exception
							// thrown inside call rolls the whole batch back.
							TransactionManager.callInTransaction(cs, new Callable<Void>() {
								public Void call() throws Exception {
									for (int i = 0; i < jsonPins.length(); i++) {
										JSONObject iJSONPin = jsonPins.optJSONObject(i);
										final Pin pin = Pin.create(context, iJSONPin);

										JSONArray resorts = iJSONPin.optJSONArray(KEY_RESORT_PINS);
										// A pin without a resortPins array gets no links.
										int jLen = resorts == null ? 0 : resorts.length();
										for (int j = 0; j < jLen; j++) {
											Resort resort = Resort.getById(context, resorts.optInt(j));

											// A link is created only when ResortPin.get finds none
											// for this resort and pin, so a repeated preload keeps
											// existing links as they are.
											ResortPin rp = ResortPin.get(context, resort, pin);
											if (rp == null)
												ResortPin.create(context, resort, pin);
										}
									}
									return null;
								}
							});
						}
						catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}


	/**
	 * Exact equality on awardable, name ascending. Returns null if the query fails.
	 */
	public static List<Pin> getAll(Context context, Boolean awardable) {
		List<Pin> pins = null;

		try {
			Dao<Pin, Integer> dao = getDao(context);
			QueryBuilder<Pin, Integer> qb = dao.queryBuilder();
			qb.where().eq(COLUMN_AWARDABLE, awardable);
			qb.orderBy(COLUMN_NAME, true); // order by name ascending
			pins = qb.query();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return pins;
	}


	public static List<Pin> getAll(Context context) {
		return getAll(context, true);
	}


	public static List<Pin> getByResort(Context context, Resort resort, Boolean awardable) {
		List<Pin> pins = null;

		try {
			// The subquery selects the pin column of every ResortPin row for this resort, and the
			// outer query keeps pins whose id appears in that set.
			QueryBuilder<ResortPin, Integer> resortPinQB = DatabaseHelper.getInstance(context).getResortPinDao().queryBuilder();
			resortPinQB.selectColumns(ResortPin.COLUMN_PIN);
			resortPinQB.where().eq(ResortPin.COLUMN_RESORT, resort);
			QueryBuilder<Pin, Integer> pinQB = getDao(context).queryBuilder();

			pinQB.where().eq(COLUMN_AWARDABLE, awardable).and().in(Pin.COLUMN_ID, resortPinQB);
			pinQB.orderBy(COLUMN_NAME, true); // order by name ascending

			pins = pinQB.query();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return pins;
	}


	public static List<Pin> getByResort(Context context, Resort resort) {
		return getByResort(context, resort, true);
	}


	public static Pin getById(Context context, int id) {
		Pin pin = null;

		try {
			pin = DatabaseHelper.getInstance(context).getPinDao().queryForId(id);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return pin;
	}


	/**
	 * If the resource cannot be read, nothing happens. Otherwise saving continues on the thread
	 * started by savePins.
	 */
	@Override
	public void preloadTable(Context ctx) {
		String jsonData = StringUtils.readRawResourceAsString(ctx, R.raw.pins);

		if (jsonData != null) {
			Pin.savePins(ctx, jsonData);
		}
	}
}
