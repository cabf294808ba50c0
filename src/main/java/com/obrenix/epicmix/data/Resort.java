/*
 * Maps resort records to the ORMLite "resorts" table, with their faces held as an eager ResortFace
 * collection, and finds logo drawables named by resort id. preloadTable reads a bundled JSON
 * resource, and saveResorts inserts each resort through create and each of its faces through
 * ResortFace.create. This runs on the calling thread without a transaction. getById keeps a static
 * id-to-resort cache that every create call empties. getByPinAvailability finds the resorts linked
 * to a pin through ResortPin rows.
 */
package com.obrenix.epicmix.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.utils.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "resorts")
public class Resort extends BaseDaoEnabled<Resort, Integer> implements PreloadableTable {
	private static final String TAG = Resort.class.getSimpleName();

	private static final String COLUMN_ID = "id";
	static final String KEY_RESORTS = "mountains";
	static final String KEY_FACES = "mountainFaces";
	static final String KEY_ID = "mountainID";
	static final String KEY_NAME = "name";
	static final String KEY_LOGO_URL = "logoURLString";
	
	private static final String LOGO_IDENTIFIER_STATS = "mix_resort_logo_stats_";
	private static final String LOGO_IDENTIFIER_SMALL = "mix_resort_logo_small_";
	private static final String LOGO_GRAY_IDENTIFIER = "mix_resort_logo_%d";
	private static final String LOGO_WHITE_IDENTIFIER = "mix_resort_logo_%d_white";
	           public static final String PACKAGE = "com.obrenix.epicmix";
	public	   static final String TYPE_DRAWABLE = "drawable";
	
	public static final int RESORT_ANY = -1;
	public static final int RESORT_NONE = 0;
	public static final int RESORT_HEAVENLY = 5;
	public static final int RESORT_NORTHSTAR = 7;
	public static final int RESORT_KIRKWOOD = 9;  

	/**
	 * Cache for getById, shared across all callers and emptied by create.
	 */
	private static final HashMap<Integer, Resort> mResortsById = new HashMap<Integer, Resort>();

	@DatabaseField(columnName = COLUMN_ID, id = true, uniqueIndex = true, canBeNull = false)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String logoURLString;
	
	/**
	 * Eager, so the faces are loaded together with the resort whenever it is queried.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ResortFace> faces;

	private Resort() {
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

	public String getLogoURLString() {
		return logoURLString;
	}
	
	public void setLogoURLString(String logoURLString) {
		this.logoURLString = logoURLString;
	}	

	public ForeignCollection<ResortFace> getFaces() {
		return faces;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Returns null if the resort DAO cannot be obtained.
	 */
	public static Resort createInstance(Context context) {
		Resort mountain = null;

		try {
			Resort resort = new Resort();
			resort.setDao(DatabaseHelper.getInstance(context).getResortDao());
			mountain = resort;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return mountain;
	}


	/**
	 * Clears the getById cache first, so no earlier entry for any id, including a cached null,
	 * survives an insert. Uses create rather than createOrUpdate, so an id already in the table
	 * makes the insert fail; the error is printed and the unsaved resort is still returned.
	 */
	public static Resort create(final Context context, final JSONObject json) {
		
		mResortsById.clear();

		Resort resort = createInstance(context);

		if (resort != null) {
			resort.setId(json.optInt(KEY_ID));
			resort.setName(json.optString(KEY_NAME));
			resort.setLogoURLString(json.optString(KEY_LOGO_URL));

			try {
				resort.create();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return resort;
	}


	public static List<Resort> getAll(Context context) {
		List<Resort> mountains = null;

		try {
			mountains = DatabaseHelper.getInstance(context).getResortDao().queryForAll();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return mountains;
	}


	/**
	 * On a cache miss, the queryForId result is cached even when it is null. An unknown id
	 * therefore keeps resolving to null without a new query until create clears the map.
	 */
	public static Resort getById(Context context, int id) {
		Resort mountain = null;
		if (mResortsById.containsKey(id)){
			mountain = mResortsById.get(id);
		}
		else{
			try {
				mountain = DatabaseHelper.getInstance(context).getResortDao().queryForId(id);
				mResortsById.put(id, mountain);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}


		return mountain;
	}


	/**
	 * The subquery takes the resort column of ResortPin rows for this pin, and the outer query
	 * returns the resorts whose id is in that set. Returns null if the query fails.
	 */
	public static List<Resort> getByPinAvailability(Context context, Pin pin) {
		List<Resort> resorts = null;

		try {
			QueryBuilder<Resort, Integer> resortQB = DatabaseHelper.getInstance(context).getResortDao().queryBuilder();
			QueryBuilder<ResortPin, Integer> resortPinQB = DatabaseHelper.getInstance(context).getResortPinDao().queryBuilder();
			resortPinQB.selectColumns(ResortPin.COLUMN_RESORT).where().eq(ResortPin.COLUMN_PIN, pin);
			resortQB.where().in(COLUMN_ID, resortPinQB);
			resorts = resortQB.query();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return resorts;
	}


	/**
	 * Builds the drawable name from the id: id 5 gives mix_resort_logo_5. getIdentifier returns 0
	 * when no such drawable exists, which yields null.
	 */
	public Drawable getGrayLogo(Context ctx) {
		String logoIdentifier = String.format(LOGO_GRAY_IDENTIFIER, getId());
		Resources res = ctx.getResources();

		int rId = res.getIdentifier(logoIdentifier, TYPE_DRAWABLE, PACKAGE);

		return (rId == 0) ? null : res.getDrawable(rId);
	}


	/**
	 * The same lookup with a suffix: id 5 gives mix_resort_logo_5_white.
	 */
	public Drawable getWhiteLogo(Context ctx) {
		String logoIdentifier = String.format(LOGO_WHITE_IDENTIFIER, getId());
		Resources res = ctx.getResources();

		int rId  = res.getIdentifier(logoIdentifier, TYPE_DRAWABLE, PACKAGE);

		return (rId == 0) ? null : res.getDrawable(rId);
	}


	/**
	 * Static and keyed by id, so no loaded Resort is needed: id 7 looks up
	 * mix_resort_logo_small_7, and an absent drawable gives null.
	 */
	public static Drawable getWhiteBarLogo(Context ctx, int resortId) {
		Resources res = ctx.getResources();

		int rId = res.getIdentifier(LOGO_IDENTIFIER_SMALL + String.valueOf(resortId), TYPE_DRAWABLE, PACKAGE);

		return (rId == 0) ? null : res.getDrawable(rId);
	}

	/**
	 * Id 9 looks up mix_resort_logo_stats_9; an absent drawable gives null.
	 */
	public static Drawable getStatsLogo(Context ctx, int resortId) {
		Resources res = ctx.getResources();

		int rId = res.getIdentifier(LOGO_IDENTIFIER_STATS + String.valueOf(resortId), TYPE_DRAWABLE, PACKAGE);

		return (rId == 0) ? null : res.getDrawable(rId);
	}
	
	/**
	 * getJSONArray throws when the mountains key is missing, which is logged and leaves nothing
	 * saved. Each resort is written before its faces, so ResortFace.create receives the resort
	 * they belong to.
	 */
	public static void saveResorts(final Context context, final String jsonString){
		Resort resort;
		ResortFace face;
		JSONArray resorts = null;
		
		try{
			JSONObject jsonResort = new JSONObject(jsonString);
			resorts = jsonResort.getJSONArray(KEY_RESORTS);
		}
		catch(JSONException e){
			Log.e(TAG, "Failed parsing resorts preload file");
			e.printStackTrace();
		}
		
		if(resorts != null){
			int len = resorts.length();
			//loop through resorts
			for(int i=0; i < len; i++){
				JSONObject resortJson = resorts.optJSONObject(i);
				resort = Resort.create(context, resortJson);
				JSONArray faces = resortJson.optJSONArray(Resort.KEY_FACES);
				Log.d(TAG, "resort create " + resort.getName());
				
				//loop through faces
				int jLen = faces.length();
				for(int j = 0; j < jLen; j++){
					JSONObject faceJson = faces.optJSONObject(j);
					face = ResortFace.create(context, faceJson, resort);
					Log.d(TAG, "face create " + face.getName());
				}
			}
		}
	}

	@Override
	public void preloadTable(Context context) {
		String resortsAsString = StringUtils.readRawResourceAsString(context, R.raw.resorts);
		
		// Nothing is saved when the raw resource cannot be read.
		if(resortsAsString != null){
			saveResorts(context, resortsAsString);
		}
	}

}
