/*
 * Maps photo album rows in the "albums" table through ORMLite, each row tied to a User and a time
 * tag id. Instances come from createInstance, which attaches the DAO from DatabaseHelper so that
 * the inherited create() can insert the row. create fills an album from one JSON object and
 * inserts it, and saveAlbums does this for every element of an "albums" array inside one
 * transaction. Static lookups query by id, by user, or by user and time tag, and deleteForUser
 * removes a user's rows. Each method catches SQLException itself instead of throwing it.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "albums")
public class Album extends BaseDaoEnabled<Album, Integer> {
    /**
     * Column names used both in the field annotations and in the query builders below, so a rename
     * must change both together.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TIME_TAG_ID = "timetag_id";
    private static final String COLUMN_USER = "user_id";

    /**
     * Key of the JSON array that saveAlbums walks, one album object per element.
     */
    private static final String KEY_ALBUMS = "albums";
    /**
     * Package-visible JSON keys read by create; each maps onto one field.
     */
    static final String KEY_COUNT = "numberOfPhotos";
    static final String KEY_THUMBNAIL_URL = "topThumbnailURLString";
    static final String KEY_USER_ID = "userID";
    static final String KEY_TIME_TAG_ID = "timeTagID";
    static final String KEY_DATE = "date";

    /**
     * Assigned by the database on insert, so it stays 0 until create() succeeds.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, canBeNull = false)
    private int id;
    /**
     * Stored as the user's id in user_id; foreignAutoRefresh makes ORMLite load the full User
     * whenever an Album is read, and the index backs the per-user queries.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true, foreignAutoRefresh = true, index = true)
    private User user;
    /**
     * A value of 0 is the case that getByUser excludes when includeAllAlbum is false.
     */
    @DatabaseField(columnName = COLUMN_TIME_TAG_ID, index = true)
    private int timeTagId;
    /**
     * The date, count and thumbnailUrl columns take their field names as column names.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private int count;
    @DatabaseField
    private String thumbnailUrl;

    /**
     * Private so that callers go through createInstance; ORMLite still needs a no-argument
     * constructor to build rows returned by queries.
     */
    private Album() {
    }

    public int getId() {
        return id;
    }

    public int getTimeTagId() {
        return timeTagId;
    }

    public void setTimeTagId(int timeTagId) {
        this.timeTagId = timeTagId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    private static Dao<Album, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getAlbumDao();
    }

    /**
     * Attaching the DAO lets the BaseDaoEnabled instance methods work; returns null if the DAO
     * cannot be obtained.
     */
    public static Album createInstance(Context context) {
        Album object = null;
        try {
            Album album = new Album();
            album.setDao(getDao(context));
            object = album;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Missing JSON keys fall back to 0 for ints and to an empty string for strings, e.g.
     * {"timeTagID":5} gives count 0 and date "".
     */
    public static Album create(final Context context, final User user, JSONObject jsonObject) {
        Album object = createInstance(context);

        object.setUser(user);
        object.setCount(jsonObject.optInt(KEY_COUNT));
        object.setThumbnailUrl(jsonObject.optString(KEY_THUMBNAIL_URL));
        object.setTimeTagId(jsonObject.optInt(KEY_TIME_TAG_ID));
        object.setDate(jsonObject.optString(KEY_DATE));

        try {
            // On success ORMLite writes the generated id back into the object; on failure the
            // object is returned with id 0.
            object.create();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns null both when no row matches and when the query fails.
     */
    public static Album getById(Context context, final int id) {
        Album result = null;
        try {
            Dao<Album, Integer> dao = getDao(context);
            QueryBuilder<Album, Integer> builder = dao.queryBuilder();
            builder.where().eq(COLUMN_ID, id);
            List<Album> array = builder.query();
            if (array.size() > 0) {
                result = array.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The limit keeps the result to at most one row; a failed query returns null without a stack
     * trace.
     */
    public static Album getAlbum(Context context, User user, int timeTag) {
        try {
            Dao<Album, Integer> dao = getDao(context);
            QueryBuilder<Album, Integer> builder = dao.queryBuilder();
            Where where = builder.where();
            where.eq(COLUMN_USER, user);
            where.and().eq(COLUMN_TIME_TAG_ID, timeTag);
            builder.limit(1);
            List<Album> array = builder.query();
            if (array.size() > 0) {
                return array.get(0);
            }
        } catch (SQLException e) {
        }
        return null;
    }

    public static List<Album> getByUser(Context context, User user) {
        List<Album> result = null;
        try {
            Dao<Album, Integer> dao = getDao(context);
            QueryBuilder<Album, Integer> builder = dao.queryBuilder();
            builder.where().eq(COLUMN_USER, user);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delegates with limit 0, meaning no row cap.
     */
    public static List<Album> getByUser(Context context, User user, boolean includeAllAlbum) {
        return getByUser(context, user, includeAllAlbum, 0);
    }

    /**
     * Results are sorted by ascending id, i.e. insertion order. Example: includeAllAlbum false and
     * limit 2 over rows with time tags 0, 7, 9, 4 yields the albums tagged 7 and 9.
     */
    public static List<Album> getByUser(Context context, User user, boolean includeAllAlbum, int limit) {
        List<Album> result = null;
        try {
            Dao<Album, Integer> dao = getDao(context);
            QueryBuilder<Album, Integer> builder = dao.queryBuilder();
            Where where = builder.where();
            where.eq(COLUMN_USER, user);
            if (!includeAllAlbum) {
                where.and().ne(COLUMN_TIME_TAG_ID, 0);
            }
            // A limit of 0 leaves the query unlimited.
            if (limit != 0) {
                builder.limit(limit);
            }
            builder.orderBy(COLUMN_ID, true);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same filter as getAlbum but without a limit, taking the first row returned.
     */
    public static Album get(Context context, User user, int timeTagId) {
        Album result = null;
        try {
            Dao<Album, Integer> dao = getDao(context);
            QueryBuilder<Album, Integer> builder = dao.queryBuilder();
            builder.where().eq(COLUMN_USER, user).and().eq(COLUMN_TIME_TAG_ID, timeTagId);
            List<Album> array = builder.query();
            if (array.size() > 0) {
                result = array.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty list when the "albums" key is absent or not an array; otherwise each
     * element is inserted in order and collected.
     */
    public static List<Album> saveAlbums(final Context context, final User user, final JSONObject jsonObject) {
        final JSONArray albumsJson = jsonObject.optJSONArray(KEY_ALBUMS);
        final List<Album> albums = new ArrayList<>();
        if (albumsJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                // Running the inserts in one transaction commits them together instead of one
                // commit per row.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int len = albumsJson.length();
                        for (int i = 0; i < len; i++) {
                            albums.add(create(context, user, albumsJson.optJSONObject(i)));
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return albums;
    }

    /**
     * Deletes every album whose user_id equals this user's id, in a single prepared DELETE.
     */
    public static void deleteForUser(Context context, User user) {
        try {
            Dao<Album, Integer> dao = getDao(context);
            DeleteBuilder<Album, Integer> builder = dao.deleteBuilder();
            builder.where().eq(COLUMN_USER, user);
            dao.delete(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
