/*
 * Links users to feed items through the "user_feed_items" join table and manages those links
 * together with the FeedItem rows they point to. saveUserFeedItems replaces a user's whole feed:
 * deleteForUser removes the user's links and their feed items, then a transaction builds a
 * FeedItem and a link for each JSON entry. Foreign fields are stored without auto-refresh, so
 * getUser and getFeedItem load the referenced objects on first access and record that in
 * per-instance flags. deleteForPhoto removes every feed item showing a photo along with the links
 * to it.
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

@DatabaseTable(tableName="user_feed_items")
public final class UserFeedItem extends BaseDaoEnabled<UserFeedItem,Integer> implements AssociatedFeedItem
{
    public static final String COLUMN_ID = "id";
    private static final String COLUMN_USER = "user_id";
    private static final String COLUMN_FEED_ITEM = "feed_item_id";

    /**
     * getForUser sorts links by this generated id, ascending.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    /**
     * With foreignAutoRefresh off, a queried row carries a User holding only its id until getUser
     * refreshes it; the same holds for the FeedItem below.
     */
    @DatabaseField(columnName = COLUMN_USER,foreign=true,foreignAutoRefresh = false,canBeNull = false,index=true)
    private User user;

    @DatabaseField(columnName = COLUMN_FEED_ITEM,foreign=true,foreignAutoRefresh = false,canBeNull = false,index=true)
    private FeedItem item;

    /**
     * Not database fields. Each is set only after a successful refresh, so a failed refresh is
     * retried on the next getter call.
     */
    private boolean mIsUserRefreshed=false;
    private boolean mIsItemRefreshed=false;

    private UserFeedItem()
    {}

    public User getUser()
    {
        if (!mIsUserRefreshed) {
            try {
                // refresh re-reads the referenced user's columns by the id already held.
                this.user.refresh();
                mIsUserRefreshed = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return this.user;
    }
    public void setUser(User user)  { this.user = user; }

    @Override
    public FeedItem getFeedItem()
    {
        if (!mIsItemRefreshed) {
            try {
                this.item.refresh();
                mIsItemRefreshed = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return this.item;
    }
    public void setFeedItem(FeedItem item)  { this.item = item; }

    private static Dao<UserFeedItem,Integer> getDao(Context context) throws SQLException
    {
        return DatabaseHelper.getInstance(context).getUserFeedItemDao();
    }

    /**
     * Returns null if the DAO cannot be obtained; the SQLException is only printed.
     */
    public static UserFeedItem createInstance(Context context)
    {
        UserFeedItem userFeedItem = null;
        try {
            UserFeedItem newItem = new UserFeedItem();
            newItem.setDao(getDao(context));
            userFeedItem = newItem;
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return userFeedItem;
    }

    /**
     * Returns the instance even when the insert fails, since the SQLException is only printed.
     * Returns null only when createInstance does.
     */
    public static UserFeedItem create(Context context, final User user, final FeedItem item)
    {
        UserFeedItem userFeedItem = UserFeedItem.createInstance(context);
        if (userFeedItem!=null) {
            userFeedItem.setUser(user);
            userFeedItem.setFeedItem(item);
            try {
                userFeedItem.create();
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
        return userFeedItem;
    }

    /**
     * A null array leaves the stored feed untouched, while an empty array clears it. deleteForUser
     * runs in its own transaction, committed before the inserts begin, so the old feed is gone
     * even if building the new one fails.
     */
    public static void saveUserFeedItems(final Context context, final User user, final JSONArray jsonItems)
    {
        if (jsonItems!=null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                // Delete the existing items for the user before creating new ones...
                UserFeedItem.deleteForUser(context,user);

                // Making a change, run in a transaction...
                TransactionManager.callInTransaction(cs, new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // Each JSON entry becomes one new FeedItem and one link.
                        // UserFeedItem.create swallows its own insert failures, so a failing link
                        // does not stop the loop.
                        for (int i = 0; i < jsonItems.length(); i++) {
                            FeedItem item = FeedItem.create(context, (JSONObject) jsonItems.get(i));
                            UserFeedItem.create(context, user, item);
                        }
                        return null;
                    }
                });
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: a failed query yields an empty list.
     */
    public static List<UserFeedItem> getForUser(Context context, User user)
    {
        List<UserFeedItem> items = null;
        try {
            Dao<UserFeedItem,Integer> dao = getDao(context);
            QueryBuilder<UserFeedItem,Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_USER,user);
            qb.orderBy(COLUMN_ID,true);
            items = qb.query();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        if (items==null)
            items=new ArrayList<>();

        return items;
    }

    public static void deleteForPhoto(final Context context, final Photo photo)
    {
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            // Making a change, run in a transaction...
            TransactionManager.callInTransaction(cs, new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    // The FeedItem Dao...not the UserFeedItem Dao
                    Dao<FeedItem,Integer> feedItemDao = DatabaseHelper.getInstance(context).getFeedItemDao();

                    // Query the FeedItems for the ids of those showing the photo
                    QueryBuilder<FeedItem,Integer> idQueryBuilder = feedItemDao.queryBuilder();
                    // Selects only the FeedItem id column, as the IN clauses below need a single
                    // column. The same subquery is reused by both deletes.
                    idQueryBuilder.selectColumns(FeedItem.COLUMN_ID);
                    idQueryBuilder.where().eq(FeedItem.COLUMN_PHOTO, photo);

                    // First delete the UserFeedItem referencing the FeedItem, then delete the FeedItem itself...
                    Dao<UserFeedItem,Integer> dao = getDao(context);
                    // Links are deleted first because the subquery reads the feed item table. If
                    // the feed items went first, the subquery would match nothing and the links
                    // would remain.
                    DeleteBuilder<UserFeedItem,Integer> db = dao.deleteBuilder();
                    db.where().in(COLUMN_FEED_ITEM,idQueryBuilder);
                    dao.delete(db.prepare());

                    // Really use the FeedItem Dao to delete the FeedItems...
                    DeleteBuilder<FeedItem,Integer> itemDeleteBuilder = feedItemDao.deleteBuilder();
                    itemDeleteBuilder.where().in(FeedItem.COLUMN_ID,idQueryBuilder);
                    feedItemDao.delete(itemDeleteBuilder.prepare());

                    return null;
                }
            });
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every feed item linked to the user, then the links themselves, in one transaction.
     */
    public static void deleteForUser(final Context context, final User user)
    {
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            // Making a change, run in a transaction...
            TransactionManager.callInTransaction(cs, new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    Dao<FeedItem,Integer> feedItemDao = DatabaseHelper.getInstance(context).getFeedItemDao();
                    Dao<UserFeedItem,Integer> dao = getDao(context);

                    // Delete the FeedItem first..
                    DeleteBuilder<FeedItem,Integer> itemDeleteBuilder = feedItemDao.deleteBuilder();
                    // This subquery reads the link table, so the feed items must be deleted while
                    // the links still exist. Reversing the two deletes would leave the feed items
                    // behind.
                    QueryBuilder<UserFeedItem,Integer> idQueryBuilder = dao.queryBuilder();
                    idQueryBuilder.selectColumns(COLUMN_FEED_ITEM);
                    idQueryBuilder.where().eq(COLUMN_USER,user);
                    itemDeleteBuilder.where().in(FeedItem.COLUMN_ID,idQueryBuilder);
                    feedItemDao.delete(itemDeleteBuilder.prepare());

                    // Then the UserFeedItem
                    DeleteBuilder<UserFeedItem,Integer> db = dao.deleteBuilder();
                    db.where().eq(COLUMN_USER,user);
                    dao.delete(db.prepare());
                    return null;
                }
            });
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

}
