/*
 * Records which feed items belong to a user's friends feed as rows in a join table, and replaces
 * or reads those rows per user. saveFriendsFeedItems first clears the user's rows with
 * deleteForUser. Then, in one transaction, it creates a FeedItem and a join row for each JSON
 * element. Rows are loaded without their foreign objects, so getUser and getFeedItem each refresh
 * their object on first access. getForUser returns a user's rows ordered by id.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects a feed item to a user by whom it should be shown in user's feed.
 */
@DatabaseTable(tableName = "friends_feed_items")
public final class FriendsFeedItem extends BaseDaoEnabled<FriendsFeedItem, Integer> implements AssociatedFeedItem {

    public static final String COLUMN_ID = "id";
    private static final String COLUMN_FEED_ITEM = "feed_item_id";
    private static final String COLUMN_USER = "user_id";

    @SuppressWarnings("unused")
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;
    /**
     * foreignAutoRefresh is off, so a row read from the database holds only the ids of its
     * FeedItem and User until the getters refresh them.
     */
    @DatabaseField(columnName = COLUMN_FEED_ITEM, foreign = true, canBeNull = false, foreignAutoRefresh = false)
    private FeedItem item;
    /**
     * Indexed because every query and delete in this class filters on the user column.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true, canBeNull = false, foreignAutoRefresh = false,
            index = true)
    private User user;
    /**
     * These flags are set only after a refresh succeeds, so a failed refresh is tried again on the
     * next getter call.
     */
    private boolean mIsUserRefreshed = false;
    private boolean mIsItemRefreshed = false;

    private FriendsFeedItem() {

    }

    /**
     * Reloads the User from the database on the first call only; for a row built with setUser,
     * this overwrites the given User's fields with the stored ones.
     */
    public User getUser() {
        if (!mIsUserRefreshed) {
            try {
                user.refresh();
                mIsUserRefreshed = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    @Override
    public FeedItem getFeedItem() {
        if (!mIsItemRefreshed) {
            try {
                item.refresh();
                mIsItemRefreshed = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    public void setFeedItem(final FeedItem item) {
        this.item = item;
    }

    private static Dao<FriendsFeedItem, Integer> getDao(final Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getFriendsFeedItemDao();
    }

    /**
     * Returns null when the DAO cannot be obtained; create checks for this before using the
     * result.
     */
    public static FriendsFeedItem createInstance(final Context context) {
        FriendsFeedItem result = null;
        try {
            FriendsFeedItem item = new FriendsFeedItem();
            item.setDao(getDao(context));
            result = item;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one join row. The FeedItem must already be saved so that its generated id can be
     * written to feed_item_id.
     */
    public static FriendsFeedItem create(final Context context, final User user, final FeedItem item) {
        FriendsFeedItem friendsFeedItem = createInstance(context);
        if (friendsFeedItem != null) {
            friendsFeedItem.setUser(user);
            friendsFeedItem.setFeedItem(item);
            try {
                friendsFeedItem.create();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return friendsFeedItem;
    }

    /**
     * Replaces the user's whole friends feed with jsonItems, while a null array leaves the stored
     * feed untouched. The delete commits in its own transaction before the inserts begin. If the
     * insert loop then throws, only its inserts roll back, and the user is left with no rows. Each
     * element must be a JSONObject, or the cast throws.
     */
    public static void saveFriendsFeedItems(final Context context, final User user, final JSONArray jsonItems) {
        if (jsonItems == null) {
            return;
        }
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            deleteForUser(context, user);

            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < jsonItems.length(); i++) {
                        FeedItem item = FeedItem.create(context, (JSONObject) jsonItems.get(i));
                        FriendsFeedItem.create(context, user, item);
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a query error yields an empty list. Rows come back in ascending
     * generated id, which follows the element order of the last save.
     */
    public static List<FriendsFeedItem> getForUser(final Context context, final User user) {
        List<FriendsFeedItem> items = null;
        try {
            Dao<FriendsFeedItem, Integer> dao = getDao(context);
            QueryBuilder<FriendsFeedItem, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_USER, user);
            qb.orderBy(COLUMN_ID, true);
            items = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        return items;
    }

    /**
     * Deletes the user's feed items and then their join rows, in one transaction. The order
     * matters: the FeedItem delete reads this table through a subquery, so removing the join rows
     * first would empty that subquery and leave the feed items behind.
     */
    public static void deleteForUser(final Context context, final User user) {
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Dao<FeedItem, Integer> feedItemDao = DatabaseHelper.getInstance(context).getFeedItemDao();
                    DeleteBuilder<FeedItem, Integer> itemDeleteBuilder = feedItemDao.deleteBuilder();

                    Dao<FriendsFeedItem, Integer> dao = getDao(context);
                    QueryBuilder<FriendsFeedItem, Integer> idQueryBuilder = dao.queryBuilder();
                    idQueryBuilder.selectColumns(COLUMN_FEED_ITEM);
                    idQueryBuilder.where().eq(COLUMN_USER, user);
                    // The subquery supplies feed_item_id values.
                    itemDeleteBuilder.where().in(FeedItem.COLUMN_ID, idQueryBuilder);

                    feedItemDao.delete(itemDeleteBuilder.prepare());
                    DeleteBuilder<FriendsFeedItem, Integer> db = dao.deleteBuilder();
                    db.where().eq(COLUMN_USER, user);
                    dao.delete(db.prepare());

                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
