/*
 * Stores a single promotion in the ORMLite "promos" table. createPromos takes the promotions
 * object from a JSON response. Inside one transaction it deletes every stored promo and writes the
 * new one through create. getPromo then returns the first stored row, or null.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

@DatabaseTable(tableName = "promos")
public class Promo extends BaseDaoEnabled<Promo, Integer> {
	public static final String KEY_PROMOTIONS = "promotions";
	private static final String COLUMN_ID = "id";
	private static final String KEY_ID = "promoID";
	private static final String KEY_COPY = "promoCopy";
	private static final String KEY_IMAGE_URL = "imageURLString";
	private static final String KEY_LINK_URL = "linkURLString";
	
	/**
	 * The primary key comes from the JSON promoID; a missing id becomes 0.
	 */
	@DatabaseField(columnName = COLUMN_ID, id = true, canBeNull = false)
	private int id;
	
	@DatabaseField
	private String copy;
	
	@DatabaseField
	private String imageURL;
	
	@DatabaseField
	private String linkURL;

	private Promo(){		
	}

	public int getId(){
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public String getCopy(){
		return copy;
	}
	
	public void setCopy(String copy){
		this.copy = copy;
	}
	
	public String getImageURL(){
		return imageURL;
	}
	
	public void setImageURL(String url){
		this.imageURL = url;
	}
	
	public String linkURL(){
		return linkURL;
	}
	
	public void setLinkURL(String url){
		this.linkURL = url;
	}
	
	private static Dao<Promo, Integer> getDao(Context context) throws SQLException {
		return DatabaseHelper.getInstance(context).getPromoDao();
	}
	
	/**
	 * Returns null if the DAO cannot be obtained, which create checks.
	 */
	public static Promo createInstance(Context context) {
		Promo result = null;
		  try {
		    Promo promo = new Promo();
		    promo.setDao(getDao(context));
		    result = promo;
		  } 
		  catch (SQLException e) {
		    e.printStackTrace();
		  }
		 return result;
	}
	
	/**
	 * Missing keys give empty strings and id 0. The object is returned even if createOrUpdate
	 * fails.
	 */
	public static Promo create(final Context context, final JSONObject json){
		final Promo promo = createInstance(context);

		if(promo != null){
			promo.setId(json.optInt(KEY_ID));
			promo.setCopy(json.optString(KEY_COPY));
			promo.setImageURL(json.optString(KEY_IMAGE_URL));
			promo.setLinkURL(json.optString(KEY_LINK_URL, ""));
			
			
			try {
				getDao(context).createOrUpdate(promo);
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
		
		return promo;
	}
	
	/**
	 * The promotions value must be a JSON object. If it is absent or an array, the table is left
	 * unchanged and an empty list is returned. The transaction runs on the calling thread, so the
	 * list is filled before this returns and holds at most one element, which is null if
	 * createInstance failed.
	 */
	public static List<Promo> createPromos(final Context context, final JSONObject json){
		final List<Promo> promos = new ArrayList<Promo>();
		final JSONObject jsonPromo = json.optJSONObject(KEY_PROMOTIONS);

		if(jsonPromo != null){
			final ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
			
			try {			    
			    // The delete and insert share a transaction, so an exception thrown inside call
			    // also rolls back the delete.
			    TransactionManager.callInTransaction(cs, new Callable<Void>() {
			    	public Void call() throws Exception {
				    	Dao<Promo, Integer> dao = getDao(context);
			    		
				    	// clean up old promotions
				    	DeleteBuilder<Promo, Integer> db = dao.deleteBuilder();
				    	dao.delete(db.prepare());
				    	
				    	//add new promotions
				    	Promo promo = create(context, jsonPromo);
				    	promos.add(promo);

			    		return null;
			    	}
			    });
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return promos;
	}
	
	/**
	 * Reads every row and returns the first, relying on createPromos to replace the table's
	 * contents. Returns null when the table is empty or the query fails.
	 */
	public static Promo getPromo(final Context context){		
		Promo promo = null;
		try {
			List<Promo> promos = DatabaseHelper.getInstance(context).getPromoDao().queryForAll();
			
			//theres only one Promo
			if(promos.size() > 0)
				promo = promos.get(0);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return promo;
	}
	
}
