/*
 * Links feed items to the group feed they appear in, through a join table, and replaces or lists
 * those links per group. saveGroupFeedItems calls deleteForGroup to drop the group's feed items
 * and links. A single transaction then inserts a FeedItem and a link for each JSON element. Links
 * are read without their foreign objects, and getGroup and getFeedItem load theirs lazily, once
 * each. getForGroup lists a group's links in id order.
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
 * Connects a feed item to a group by which it should be shown in group's feed.
 */
@DatabaseTable(tableName = "group_feed_items")
public final class GroupFeedItem extends BaseDaoEnabled<GroupFeedItem, Integer> implements AssociatedFeedItem {

    public static final String COLUMN_ID = "id";
    private static final String COLUMN_FEED_ITEM = "feed_item_id";
    private static final String COLUMN_GROUP = "group_id";

    @SuppressWarnings("unused")
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;
    /**
     * With foreignAutoRefresh off, a link read from the database carries only the ids of its
     * FeedItem and Group until a getter refreshes them.
     */
    @DatabaseField(columnName = COLUMN_FEED_ITEM, foreign = true, canBeNull = false, foreignAutoRefresh = false)
    private FeedItem item;
    /**
     * Indexed because every lookup and delete here filters by group.
     */
    @DatabaseField(columnName = COLUMN_GROUP, foreign = true, canBeNull = false, foreignAutoRefresh = false,
            index = true)
    private Group group;
    /**
     * A flag turns true only when a refresh succeeds, so after a failure the next getter call
     * refreshes again.
     */
    private boolean mIsGroupRefreshed = false;
    private boolean mIsItemRefreshed = false;

    private GroupFeedItem() {

    }

    /**
     * Refreshes the Group from the database on the first call only; for a link built with
     * setGroup, this reloads the given Group's fields from its stored row.
     */
    public Group getGroup() {
        if (!mIsGroupRefreshed) {
            try {
                group.refresh();
                mIsGroupRefreshed = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return group;
    }

    public void setGroup(final Group group) {
        this.group = group;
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

    private static Dao<GroupFeedItem, Integer> getDao(final Context context) throws SQLException {
        return DatabaseHelper.getInstance(context).getGroupFeedItemDao();
    }

    /**
     * Yields null if the DAO cannot be obtained; create guards against this.
     */
    public static GroupFeedItem createInstance(final Context context) {
        GroupFeedItem result = null;
        try {
            GroupFeedItem item = new GroupFeedItem();
            item.setDao(getDao(context));
            result = item;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one link row, so the FeedItem must already be saved and hold its generated id.
     */
    public static GroupFeedItem create(final Context context, final Group group, final FeedItem item) {
        GroupFeedItem groupFeedItem = createInstance(context);
        if (groupFeedItem != null) {
            groupFeedItem.setGroup(group);
            groupFeedItem.setFeedItem(item);
            try {
                groupFeedItem.create();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return groupFeedItem;
    }

    /**
     * Replaces the group's entire feed with jsonItems, and does nothing when the array is null.
     * deleteForGroup commits in its own transaction before the insert transaction starts. An
     * exception in the loop therefore rolls back only the new inserts and leaves the group with an
     * empty feed. Any element that is not a JSONObject fails the cast.
     */
    public static void saveGroupFeedItems(final Context context, final Group group, final JSONArray jsonItems) {
        if (jsonItems == null) {
            return;
        }
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            deleteForGroup(context, group);

            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < jsonItems.length(); i++) {
                        FeedItem item = FeedItem.create(context, (JSONObject) jsonItems.get(i));
                        GroupFeedItem.create(context, group, item);
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list rather than null when the query fails. Ordering by ascending generated
     * id keeps the links in the order of the JSON array they were saved from.
     */
    public static List<GroupFeedItem> getForGroup(final Context context, final Group group) {
        List<GroupFeedItem> items = null;
        try {
            Dao<GroupFeedItem, Integer> dao = getDao(context);
            QueryBuilder<GroupFeedItem, Integer> qb = dao.queryBuilder();
            qb.where().eq(COLUMN_GROUP, group);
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
     * In one transaction, first deletes the feed items linked to this group, then the links
     * themselves. Reversing the two steps would empty the subquery that selects the feed item ids,
     * and those feed items would remain.
     */
    public static void deleteForGroup(final Context context, final Group group) {
        ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
        try {
            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Dao<FeedItem, Integer> feedItemDao = DatabaseHelper.getInstance(context).getFeedItemDao();
                    DeleteBuilder<FeedItem, Integer> itemDeleteBuilder = feedItemDao.deleteBuilder();

                    Dao<GroupFeedItem, Integer> dao = getDao(context);
                    QueryBuilder<GroupFeedItem, Integer> idQueryBuilder = dao.queryBuilder();
                    idQueryBuilder.selectColumns(COLUMN_FEED_ITEM);
                    idQueryBuilder.where().eq(COLUMN_GROUP, group);
                    // The subquery supplies feed_item_id values.
                    itemDeleteBuilder.where().in(FeedItem.COLUMN_ID, idQueryBuilder);

                    feedItemDao.delete(itemDeleteBuilder.prepare());
                    DeleteBuilder<GroupFeedItem, Integer> db = dao.deleteBuilder();
                    db.where().eq(COLUMN_GROUP, group);
                    dao.delete(db.prepare());

                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
