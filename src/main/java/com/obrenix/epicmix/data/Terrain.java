/*
 * Models a named terrain area of a resort in the terrain table, with its runs attached as an eager
 * foreign collection. create inserts one area for a resort and name, getByResort lists a resort's
 * areas sorted by name, and delete empties the table. Instances come from the private
 * createInstance so their DAO is set before create() runs.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = Terrain.TABLE)
public class Terrain extends BaseDaoEnabled<Terrain, Integer> {
	
	private Terrain() {}
	
	static final String TABLE = "terrain";
	private static final String COLUMN_RESORT = "resort_id";
	private static final String COLUMN_NAME = "name";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true, index = true)
	private Resort resort;
	
	@DatabaseField(columnName = COLUMN_NAME, index = true)
	private String name;
	
	/**
	 * Eager collection: each loaded Terrain also loads every Run whose foreign field points at it,
	 * ordered by the run_id column.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = "run_id")
	private ForeignCollection<Run> runs;
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ForeignCollection<Run> getRuns() {
		return runs;
	}
	
	private static Dao<Terrain, Integer> getDao(Context context) throws SQLException {
		return DatabaseHelper.getInstance(context).getTerrainDao();
	}
	
	/**
	 * Returns null if the DAO cannot be obtained.
	 */
	private static Terrain createInstance(Context context) {
		Terrain result = null;
		
		try {
			Terrain terrain = new Terrain();
			terrain.setDao(getDao(context));
			result = terrain;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Inserts a row without checking for an existing area with the same resort and name; runs
	 * appear only once Run rows reference this terrain.
	 */
	public static Terrain create(Context context, Resort resort, String name) {
		Terrain terrain = createInstance(context);
		
		terrain.setResort(resort);
		terrain.setName(name);
		
		try {
			terrain.create();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return terrain;
	}
	
	public static List<Terrain> getByResort(Context context, Resort resort) {
		List<Terrain> terrain = null;
		
		try {
			Dao<Terrain, Integer> dao = getDao(context);
			
			QueryBuilder<Terrain, Integer> qb = dao.queryBuilder();
			qb.where().eq(COLUMN_RESORT, resort);
			// Ascending by name, so areas come back alphabetically.
			qb.orderBy(COLUMN_NAME, true);
			
			// Null is returned only when the query fails; no match gives an empty list.
			terrain = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return terrain;
	}

	/**
	 * Deletes every terrain row for all resorts; Run rows are not touched here.
	 */
	public static void delete(Context context) {
		try {
			Dao<Terrain, Integer> dao = getDao(context);
			
			DeleteBuilder<Terrain, Integer> db = dao.deleteBuilder();
			
			PreparedDelete<Terrain> pd = db.prepare();
			
			dao.delete(pd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
