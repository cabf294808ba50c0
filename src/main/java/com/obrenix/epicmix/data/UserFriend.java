/*
 * Stores a user's friend list, with a leaderboard rank per entry, in the "user_friends" table and
 * answers filtered queries over it. Each row pairs an owning user with a friend user, and the
 * owner may appear as its own friend. The queries can include or exclude that self row. The
 * six-argument getByUser builds one query that can exclude the self row, restrict friends by
 * current resort through a subquery on the users table, and sort by rank. The two shorter
 * overloads fill in defaults.
 */
package com.obrenix.epicmix.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName="user_friends")
public class UserFriend extends BaseDaoEnabled<UserFriend,Integer>
{
    private static final String COLUMN_USER = "user_id";
    private static final String COLUMN_FRIEND = "friend_id";
    private static final String COLUMN_RANK = "rank";

    public static final String KEY_FRIENDS = "friends";
    public static final String KEY_RANK = "leaderRank";

    /**
     * Values for the orderBy parameter of getByUser. ORDER_DEFAULT adds no ORDER BY, leaving row
     * order to the database.
     */
    public static final int ORDER_DEFAULT=0;
    public static final int ORDER_RANK=1;

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * foreignAutoRefresh loads the full User for both sides as each row is queried, so getUser and
     * getFriend need no refresh.
     */
    @DatabaseField(columnName = COLUMN_USER,foreign=true,foreignAutoRefresh = true,canBeNull = false,index=true)
    private User user;

    @DatabaseField(columnName = COLUMN_FRIEND,foreign=true,foreignAutoRefresh = true,canBeNull = false)
    private User friend;

    @DatabaseField(columnName = COLUMN_RANK,index=true)
    private int rank;

    private UserFriend()
    {}

    public User getUser()   { return this.user; }
    public void setUser(User user)  { this.user = user; }

    public User getFriend() { return this.friend; }
    public void setFriend(User friend)  { this.friend = friend; }

    public void setRank(int rank)   { this.rank = rank; }
    public int getRank()            { return this.rank; }

    private static Dao<UserFriend,Integer> getDao(Context context) throws SQLException
    {
        return DatabaseHelper.getInstance(context).getUserFriendDao();
    }

    public static UserFriend createInstance(Context context)
    {
        UserFriend userFriend = null;
        try {
            UserFriend newFriend = new UserFriend();
            newFriend.setDao(getDao(context));
            userFriend = newFriend;
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return userFriend;
    }

    /**
     * Returns the instance even if the insert fails, since the exception is only printed. Returns
     * null only when the DAO is unavailable.
     */
    public static UserFriend create(Context context,User user,User friend,int rank)
    {
        UserFriend userFriend = createInstance(context);
        if (userFriend!=null) {
            userFriend.setUser(user);
            userFriend.setFriend(friend);
            userFriend.setRank(rank);
            try {
                userFriend.create();
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
        return userFriend;
    }

    /**
     * Returns every row owned by user except the one whose friend is user itself. Returns null on
     * a SQLException.
     */
    public static List<UserFriend> getAllFriendsForUser(Context context, User user)
    {
        List<UserFriend> allUserFriends = null;
        try {
            Dao<UserFriend,Integer> dao = getDao(context);
            QueryBuilder<UserFriend,Integer> userFriendQB = dao.queryBuilder();
            userFriendQB.where().eq(COLUMN_USER,user).and().ne(COLUMN_FRIEND,user);
            allUserFriends = userFriendQB.query();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return allUserFriends;
    }

    /**
     * includeSelf and ascending are unboxed, so neither may be null here. Resort.RESORT_ANY
     * applies no resort filter, 0 keeps friends with any current resort, and any other value keeps
     * friends at that resort.
     */
    public static List<UserFriend> getByUser(Context context, User user, Boolean includeSelf, int resortId, int orderBy, Boolean ascending)
    {
        List<UserFriend> friends=null;
        try {
            Dao<UserFriend,Integer> dao = getDao(context);
            QueryBuilder<UserFriend,Integer> userFriendQB = dao.queryBuilder();
            Where<UserFriend,Integer> where = userFriendQB.where();
            where.eq(COLUMN_USER,user);
            if (!includeSelf) {
                where.and().ne(COLUMN_FRIEND,user);
            }

            if (Resort.RESORT_ANY!=resortId) {
                QueryBuilder<User,String> friendQB = DatabaseHelper.getInstance(context).getUserDao().queryBuilder();
                friendQB.selectColumns(User.COLUMN_ID);
                // For example, resortId 12 gives a subquery of the ids of users whose
                // currentResortId is 12. The IN clause then keeps only rows whose friend_id is
                // among them.
                if (resortId==0)
                    friendQB.where().isNotNull(User.COLUMN_CURRENT_RESORT);
                else
                    friendQB.where().eq(User.COLUMN_CURRENT_RESORT, resortId);

                // Correlate with the friend list...
                where.and().in(COLUMN_FRIEND,friendQB);
            }

            // With rank ordering, ascending true lists the lowest rank value first.
            if (ORDER_RANK==orderBy)
                userFriendQB.orderBy(COLUMN_RANK,ascending);

            // Run the query...
            friends = userFriendQB.query();

        } catch(SQLException e) {
            e.printStackTrace();
        }
        return friends;
    }


    /**
     * No resort filter; a null ascending is treated as true.
     */
    public static List<UserFriend> getByUser(Context context, User user, Boolean includeSelf, int orderBy, Boolean ascending)
    {
        return getByUser(context, user, includeSelf, Resort.RESORT_ANY, orderBy, ascending != null ? ascending : Boolean.TRUE);
    }


    /**
     * No ordering is applied, so the ascending value passed has no effect.
     */
    public static List<UserFriend> getByUser(Context context, User user, Boolean includeSelf, int resortId)
    {
        return getByUser(context, user, includeSelf, resortId, ORDER_DEFAULT, true);
    }

    /**
     * Deletes only rows owned by user. Rows where user appears as another user's friend stay.
     */
    public static void deleteForUser(Context context, User user)
    {
        try {
            Dao<UserFriend,Integer> dao = getDao(context);
            DeleteBuilder<UserFriend,Integer> db = dao.deleteBuilder();
            db.where().eq(COLUMN_USER, user);
            dao.delete(db.prepare());
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
}
