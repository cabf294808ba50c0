/*
 * Caches a user's pictures in the "photos" table, keyed by the server's profileAssetID, so
 * downloading a photo again updates its row instead of adding another. Two builders parse JSON and
 * both upsert through the DAO: create for album listings and createFromActivityFeed for feed
 * items. savePhotos runs create over a "photos" array in one transaction without clearing older
 * rows. Queries select by user, by album with optional paging, or by resort day stat, newest first
 * by date, and the delete overloads remove rows by the same criteria. The capture time is stored
 * as epoch milliseconds and exposed as a cached Date.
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
import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "photos")
public class Photo extends BaseDaoEnabled<Photo, Integer> {
    /**
     * JSON field names read by the two builders. KEY_PHOTOS names the array that savePhotos
     * iterates.
     */
    public static final String KEY_PROFILE_ASSET_ID = "profileAssetID";
    public static final String KEY_TIME_TAG_ID = "timeTagID";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_RESORT = "resortID";
    public static final String KEY_DATE = "date";
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_URL = "fullURLString";
    public static final String KEY_THUMBNAIL_URL = "thumbnailURLString";
    private static final String COLUMN_USER = "user_id";
    /**
     * The resort foreign key is stored under album_resort, so queries must use this constant and
     * not a resort_id name.
     */
    private static final String COLUMN_RESORT = "album_resort";
    private static final String COLUMN_TIME_TAG_ID = "time_tag_id";
    private static final String COLUMN_ALBUM = "album_id";
    private static final String COLUMN_DATE = "date";

    //region Class Variables

    @DatabaseField(canBeNull = false, id = true, uniqueIndex = true)
    private int profileAssetId;

    /**
     * canBeNull=false means a photo needs a user before it is saved. Both builders set one.
     */
    @DatabaseField(columnName = COLUMN_USER, canBeNull = false, foreign = true, foreignAutoRefresh = true, index=true)
    private User user;

    @DatabaseField(columnName = COLUMN_ALBUM, foreign = true, foreignAutoRefresh = true, index=true)
    private Album album;

    @DatabaseField(columnName = COLUMN_RESORT, foreign = true, foreignAutoRefresh = true, index=true)
    private Resort resort;

    /**
     * Holds 0 when the JSON has no timeTagID, because optInt defaults to 0.
     */
    @DatabaseField(columnName = COLUMN_TIME_TAG_ID, index=true)
    private int timeTagId;

    @DatabaseField
    private String caption;

    @DatabaseField
    private String url;

    @DatabaseField
    private String thumbnailUrl;

    /**
     * Milliseconds since the epoch, kept as a long and indexed for the newest-first ordering that
     * every list query uses.
     */
    @DatabaseField(columnName = COLUMN_DATE, index = true)
    private long date;

    /**
     * Not a database field. It caches date as a Date and is built on demand by getDate.
     */
    private Date mRealDate;

    //endregion

    //region Getters / Setters
    public int getProfileAssetId() {
        return profileAssetId;
    }

    public void setProfileAssetId(int profileAssetId) {
        this.profileAssetId = profileAssetId;
    }

    public void setTimeTagId(int timeTagId) {
        this.timeTagId = timeTagId;
    }

    public int getTimeTagId() {
        return timeTagId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Lazily wraps the stored milliseconds. A photo whose date was never set reports 0, the start
     * of 1970 UTC. The returned Date is the cached instance, so changing it alters mRealDate but
     * not the persisted date.
     */
    public Date getDate() {
        if (mRealDate == null) {
            mRealDate = new Date(date);
        }
        return mRealDate;
    }

    /**
     * Updates the cache and the persisted milliseconds together so they agree. The argument must
     * not be null, because getTime is called on it.
     */
    public void setDate(Date date) {
        this.mRealDate = date;
        this.date = this.mRealDate.getTime();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    //endregion

    // Needed for the base classes
    private Photo() {}

    private static Dao<Photo, Integer> getDao(Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getPhotoDao();
    }

    /**
     * Returns null when the DAO cannot be reached. The DAO set here is what later lets
     * photo.delete() work.
     */
    public static Photo createInstance(Context context) {
        Photo result = null;
        try {
            Photo photo = new Photo();
            photo.setDao(getDao(context));
            result = photo;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Feed variant: unlike create, it sets no album and no full-size url, only the thumbnail.
     */
    public static Photo createFromActivityFeed(Context context, User user, JSONObject json) {
        Photo photo = createInstance(context);
        photo.setUser(user);
        photo.setProfileAssetId(json.optInt(KEY_PROFILE_ASSET_ID));
        photo.setTimeTagId(json.optInt(KEY_TIME_TAG_ID));
        photo.setCaption(json.optString(KEY_CAPTION));
        photo.setResort(Resort.getById(context, json.optInt(KEY_RESORT)));
        photo.setThumbnailUrl(json.optString(KEY_THUMBNAIL_URL));
        // An absent or unparseable date leaves date at 0 instead of rejecting the photo.
        Date date = DateUtils.parseNetworkDate(json.optString(KEY_DATE));
        if (date != null) {
            photo.setDate(date);
        }
        try {
            // Inserts or updates by profileAssetId, so a photo that is already cached is refreshed
            // in place.
            getDao(context).createOrUpdate(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Album-listing variant: it also sets the album and the full-size url on top of the feed
     * fields.
     */
    public static Photo create(Context context, User user, Album album, JSONObject json) {
        Photo photo = createInstance(context);
        photo.setUser(user);
        photo.setAlbum(album);
        photo.setProfileAssetId(json.optInt(KEY_PROFILE_ASSET_ID));
        photo.setTimeTagId(json.optInt(KEY_TIME_TAG_ID));
        photo.setCaption(json.optString(KEY_CAPTION));
        photo.setResort(Resort.getById(context, json.optInt(KEY_RESORT)));
        photo.setThumbnailUrl(json.optString(KEY_THUMBNAIL_URL));
        photo.setUrl(json.optString(KEY_URL));
        Date date = DateUtils.parseNetworkDate(json.optString(KEY_DATE));
        if (date != null) {
            photo.setDate(date);
        }
        try {
            getDao(context).createOrUpdate(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Primary-key lookup. Returns null when no row exists or the query throws.
     */
    public static Photo getById(Context context, int id) {
        Photo photo = null;
        try {
            photo = getDao(context).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * All of the user's photos, newest date first.
     */
    public static List<Photo> getByUser(Context context, User user) {
        List<Photo> photos = null;
        try {
            Dao<Photo, Integer> dao = getDao(context);
            QueryBuilder<Photo, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_USER, user);
            qb.orderBy(COLUMN_DATE, false);
            photos = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photos;
    }

    public static List<Photo> getByAlbum(Context context, Album album, Page page) {
        List<Photo> photos = null;
        try {
            Dao<Photo, Integer> dao = getDao(context);
            QueryBuilder<Photo, Integer> qb = dao.queryBuilder();
            // The same photos the album's request asks for: the album's user, and its time tag
            // unless that is 0, which stands for every photo of the user.
            Where<Photo, Integer> where = qb.where().eq(COLUMN_USER, album.getUser());
            // A time tag of 0 adds no condition, so the query is filtered by user alone.
            if (album.getTimeTagId() != 0) {
                where.and().eq(COLUMN_TIME_TAG_ID, album.getTimeTagId());
            }
            // A null page skips limit and offset and returns every match.
            if (page != null) {
                qb.limit((long) page.getPageSize());
                // Pages are 1-based. For example, page 3 with a page size of 20 gives limit 20 and
                // offset (3-1)*20 = 40, so rows 41 to 60 in date-descending order.
                qb.offset((long) (page.getPage() - 1) * page.getPageSize());
            }
            qb.orderBy(COLUMN_DATE, false);
            photos = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photos;
    }

    /**
     * Requires all three of the stat's values to match: resort, time tag and user. Results come
     * newest first.
     */
    public static List<Photo> getByResortDayStat(Context context, ResortDayStat stat) {
        List<Photo> photos = null;
        try {
            Dao<Photo, Integer> dao = getDao(context);
            QueryBuilder<Photo, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_RESORT, stat.getResort()).and().eq(COLUMN_TIME_TAG_ID, stat.getTimeTagId()).and().eq(COLUMN_USER, stat.getUser());
            qb.orderBy(COLUMN_DATE, false);
            photos = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return photos;
    }

    /**
     * Upserts each entry as part of the given album within one transaction. Rows missing from this
     * response are kept, because nothing is deleted first. Returns an empty list when "photos" is
     * absent.
     */
    public static List<Photo> savePhotos(final Context context, final User user, final Album album, JSONObject json) {
        final JSONArray photosJson = json.optJSONArray(KEY_PHOTOS);
        final ArrayList<Photo> photos = new ArrayList<>(photosJson != null ? photosJson.length() : 0);
        if (photosJson != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    public Void call() throws Exception {
                        int len = photosJson.length();
                        for (int i=0; i<len; i++) {
                            photos.add(create(context, user, album, photosJson.optJSONObject(i)));
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return photos;
    }

    public static void delete(Context context, Photo photo) {
        // Reads the album before the photo row is deleted so it is still at hand afterwards.
        Album album = photo.getAlbum();
        try {
            photo.delete();
        }catch (SQLException e) {
            e.printStackTrace();
        }
        if (album != null) {
            // The album itself is deleted only when getCount() reports 1. Any other count leaves
            // the album in place.
            if (1 == album.getCount()) {
                try {
                    album.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes only the photos linked to this album. Feed photos, whose album column is empty, do
     * not match the equality.
     */
    public static void delete(Context context, Album album) {
        try {
            Dao<Photo, Integer> dao = getDao(context);
            DeleteBuilder<Photo, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_ALBUM, album);
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(Context context, ResortDayStat stat) {
        try {
            Dao<Photo, Integer> dao = getDao(context);
            DeleteBuilder<Photo, Integer> db = dao.deleteBuilder();
            // The same photos getByResortDayStat matches: resort, time tag and the stat's user.
            db.where().eq(COLUMN_RESORT, stat.getResort()).and().eq(COLUMN_TIME_TAG_ID, stat.getTimeTagId()).and().eq(COLUMN_USER, stat.getUser());
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every photo of the user, whatever album or resort each one belongs to.
     */
    public static void delete(Context context, User user) {
        try {
            Dao<Photo, Integer> dao = getDao(context);
            DeleteBuilder<Photo, Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_USER, user);
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
