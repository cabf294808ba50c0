/*
 * Stores one user's statistics for one ski season as an ORMLite row in the season_stats table.
 * Every static helper gets its DAO from the DatabaseHelper singleton, and instances are always
 * built through createInstance so the DAO is attached before create() runs. create copies fields
 * from one season JSON object and inserts a new row, getByUser and getByMostRecentSeason read the
 * rows back, and deleteForUser removes them. Each SQLException is caught and printed, so callers
 * see null, a partly saved object or no effect rather than an exception.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = SeasonStats.TABLE)
public class SeasonStats extends BaseDaoEnabled<SeasonStats, Integer> {
	/**
	 * Column names shared by the field annotations and the query builders, so the filters always
	 * match the real schema.
	 */
	private static final String COLUMN_USER = "user_id";
	private static final String COLUMN_YEAR = "year";
	private static final String COLUMN_YEARSTRING = "yearString";
	private static final String COLUMN_ISCURRENTSEASON = "isCurrentSeason";
	static final String TABLE = "season_stats";

	public static final String KEY_SEASON_STATS = "seasonStats";
	/**
	 * JSON keys read by create; the left side is the constant, the right side is the name in the
	 * feed.
	 */
	private static final String KEY_CHECKINS = "checkins";
	private static final String KEY_DAYS_ON_MOUNTAIN = "daysOnMountain";
	private static final String KEY_LIFTS = "lifts";
	private static final String KEY_MOST_VISITED = "mostVisitedMountainID";
	private static final String KEY_MOUNTAINS_VISITED = "mountainsVisited";
	private static final String KEY_PHOTOS = "photos";
	private static final String KEY_PINS = "pins";
	private static final String KEY_POINTS = "points";
	/**
	 * The feed calls the season identifier "timeTagID"; create stores it in seasonId.
	 */
	private static final String KEY_SEASON_ID = "timeTagID";
	private static final String KEY_VERT = "verticalFeet";
	private static final String KEY_YEAR = "year";
	private static final String KEY_YEARSTRING = "yearString";
	private static final String KEY_ISCURRENTSEASON = "isCurrentSeason";
	
	/**
	 * Private so callers go through createInstance and get a DAO-bound object; ORMLite still needs
	 * a no-argument constructor to build rows it reads.
	 */
	private SeasonStats() {}

	/**
	 * Foreign field: only the user's id is written to user_id, and rows read back carry a User
	 * with just that id filled in; indexed because every query here filters on it.
	 */
	@DatabaseField(columnName = COLUMN_USER, foreign = true, index = true)
	private User user;
	
	@DatabaseField(columnName = COLUMN_YEAR, index = true)
	private int year;
	
	@DatabaseField(columnName = COLUMN_YEARSTRING)
	private String yearString;
	
	@DatabaseField(columnName = COLUMN_ISCURRENTSEASON)
	private boolean isCurrentSeason;
	
	@DatabaseField()
	private int seasonId;
	
	@DatabaseField
	private long checkins;

	@DatabaseField
	private long daysOnMountain;

	@DatabaseField
	private long lifts;

	@DatabaseField
	private long photos;

	@DatabaseField
	private long pins;

	@DatabaseField
	private long points;

	@DatabaseField
	private long verticalFeet;
	
	@DatabaseField
	private long mountainsVisited;
	
	/**
	 * Foreign resort without auto-refresh, so a loaded row holds a Resort with only its id; stays
	 * null when the feed sends id 0.
	 */
	@DatabaseField(foreign = true)
	private Resort mostVisitedMountain;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getYear() {
		return year;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
	
	public String getYearString() {
		return yearString;
	}
	
	public void setYearString(String yearString) {
		this.yearString = yearString;
	}

	public boolean getIsCurrentSeason() {
		return isCurrentSeason;
	}

	public void setIsCurrentSeason(boolean isCurrentSeason) {
		this.isCurrentSeason = isCurrentSeason;
	}
	
	public int getSeasonId() {
		return this.seasonId;
	}
	
	public void setSeasonId(int seasonId) {
		this.seasonId = seasonId;
	}

	public long getCheckins() {
		return checkins;
	}

	public void setCheckins(long checkins) {
		this.checkins = checkins;
	}

	public long getDaysOnMountain() {
		return daysOnMountain;
	}

	public void setDaysOnMountain(long daysOnMountain) {
		this.daysOnMountain = daysOnMountain;
	}

	public long getLifts() {
		return lifts;
	}

	public void setLifts(long lifts) {
		this.lifts = lifts;
	}

	public long getMountainsVisited() {
		return mountainsVisited;
	}
	
	public void setMountainsVisited(long mountainsVisited) {
		this.mountainsVisited = mountainsVisited;		
	}

	public long getPhotos() {
		return photos;
	}

	public void setPhotos(long photos) {
		this.photos = photos;
	}

	public long getPins() {
		return pins;
	}

	public void setPins(long pins) {
		this.pins = pins;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public long getVerticalFeet() {
		return verticalFeet;
	}

	public void setVerticalFeet(long verticalFeet) {
		this.verticalFeet = verticalFeet;
	}
	
	public Resort getMostVisitedMountain() {
		return mostVisitedMountain;
	}
	
	public void setMostVisitedMountain(Resort mostVisitedMountain) {
		this.mostVisitedMountain = mostVisitedMountain;
	}
	
	/*
	 * Combines the year with the end of the year string,
	 * e.g. year 2010 and yearString "2010-2011" give "2010/11".
	 */
	public String getSeasonName() {
		// Index 7 skips the first year, the dash and the two century digits of the second year:
		// "2010-2011" gives "11". yearString must be non-null and at least 7 characters, or this
		// line throws.
		String nextYear = yearString.substring(7);
				
		return String.format("%d/%s", year, nextYear);
	}
	
	/**
	 * Throws SQLException when the helper cannot supply the DAO; callers below catch it.
	 */
	private static Dao<SeasonStats, Integer> getDao(Context context) throws SQLException {
		return DatabaseHelper.getInstance(context).getSeasonStatsDao();
	}

	/**
	 * Returns an unsaved instance bound to the DAO, or null if the DAO could not be obtained.
	 */
	public static SeasonStats createInstance(Context context) {
		SeasonStats result = null;

		try {
			SeasonStats stats = new SeasonStats();
			stats.setDao(getDao(context));
			result = stats;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
		
	/*
	 * Stores the stats of one season entry; only keys present in the JSON are applied.
	 */
	public static SeasonStats create(Context context, User user, JSONObject seasonJson) {
		SeasonStats stats = createInstance(context);

		// A null instance means the DAO was unavailable; the method then returns null without
		// touching the JSON.
		if (stats != null) {
			stats.setUser(user);
			
			// Each has() check leaves the field at its default when the key is missing, so an
			// absent yearString stays null instead of becoming the empty string optString would
			// return.
			if (seasonJson.has(KEY_YEAR)) {
				stats.setYear(seasonJson.optInt(KEY_YEAR));
			}
			
			if (seasonJson.has(KEY_YEARSTRING)) {
				stats.setYearString(seasonJson.optString(KEY_YEARSTRING));
			}
			
			if (seasonJson.has(KEY_ISCURRENTSEASON)) {
				stats.setIsCurrentSeason(seasonJson.optBoolean(KEY_ISCURRENTSEASON));
			}
			
			if (seasonJson.has(KEY_SEASON_ID)) {
				stats.setSeasonId(seasonJson.optInt(KEY_SEASON_ID));
			}
			
			if (seasonJson.has(KEY_CHECKINS)) {
				stats.setCheckins(seasonJson.optLong(KEY_CHECKINS));
			}

			if (seasonJson.has(KEY_DAYS_ON_MOUNTAIN)) {
				stats.setDaysOnMountain(seasonJson.optLong(KEY_DAYS_ON_MOUNTAIN));
			}

			if (seasonJson.has(KEY_LIFTS)) {
				stats.setLifts(seasonJson.optLong(KEY_LIFTS));
			}

			if (seasonJson.has(KEY_PHOTOS)) {
				stats.setPhotos(seasonJson.optLong(KEY_PHOTOS));
			}

			if (seasonJson.has(KEY_PINS)) {
				stats.setPins(seasonJson.optLong(KEY_PINS));
			}

			if (seasonJson.has(KEY_POINTS)) {
				stats.setPoints(seasonJson.optLong(KEY_POINTS));
			}

			if (seasonJson.has(KEY_VERT)) {
				stats.setVerticalFeet(seasonJson.optLong(KEY_VERT));
			}
			
			if (seasonJson.has(KEY_MOUNTAINS_VISITED)) {
				stats.setMountainsVisited(seasonJson.optLong(KEY_MOUNTAINS_VISITED));
			}

			if (seasonJson.has(KEY_MOST_VISITED)) {
				int mountainId = seasonJson.optInt(KEY_MOST_VISITED);
				
				// An id of 0 means no most-visited mountain; any other id is looked up through
				// Resort.getById.
				if (mountainId==0) {
					stats.setMostVisitedMountain(null);
				} else {
					Resort mostVisitedMountain = Resort.getById(context, mountainId);
					stats.setMostVisitedMountain(mostVisitedMountain);									
				}
			}
			
			try {
				// Always inserts a new row, so calling create twice with the same season gives two
				// rows for that user.
				stats.create();
			} catch (SQLException e) {
				// On insert failure the object is still returned, but it has no row in the table.
				e.printStackTrace();
			}
		}

		return stats;
	}

	/**
	 * Returns the user's rows, an empty list when there are none, or null when the query fails.
	 */
	public static List<SeasonStats> getByUser(Context context, User user) {
		List<SeasonStats> stats = null;

		try {
			stats = getDao(context).queryForEq(COLUMN_USER, user);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return stats;
	}

	public static SeasonStats getByMostRecentSeason(Context context, User user) {
		SeasonStats stat = null;
		
		try {
			Dao<SeasonStats, Integer> dao = getDao(context);
			
			QueryBuilder<SeasonStats, Integer> qb = dao.queryBuilder();
			// Matches rows of this user flagged as the current season; if several carry the flag,
			// limit 1 with no ordering returns any one of them.
			qb.where().eq(COLUMN_USER, user).and().eq(COLUMN_ISCURRENTSEASON,true);
			qb.limit(1L);
			
			PreparedQuery<SeasonStats> pq = qb.prepare();
			
			// Returns null when no row matches, as well as after a caught SQLException.
			stat = dao.queryForFirst(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return stat;
	}
	
	/**
	 * Removes every season row of the user in one DELETE.
	 */
	public static void deleteForUser(Context context, User user) {
		try {
			Dao<SeasonStats, Integer> dao = getDao(context);
			
			DeleteBuilder<SeasonStats, Integer> db = dao.deleteBuilder();
			db.where().eq(COLUMN_USER, user);
			
			PreparedDelete<SeasonStats> pd = db.prepare();
			
			dao.delete(pd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
