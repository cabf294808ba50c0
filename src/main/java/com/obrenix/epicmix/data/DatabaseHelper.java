/*
 * Manages the app's SQLite database through ORMLite, with one shared helper for the whole process
 * that covers the 28 model classes listed in getTableClasses. When the database is first created,
 * onCreate builds every table and then lets each class that directly implements PreloadableTable
 * fill itself. When DATABASE_VERSION is higher than the stored version, onUpgrade drops and
 * rebuilds the tables chosen by a fall-through switch, then runs raw SQL statements. Callers get
 * DAOs from synchronized getters that fetch each one on first use and keep it in a field until
 * close() clears every field.
 */
package com.obrenix.epicmix.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.utils.StringUtils;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Log tag for most messages here; it is the fully qualified class name, not the simple name.
     */
    private static final String TAG = DatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "epicmix.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion, so each bump needs a matching case in that switch.
     */
    private static final int DATABASE_VERSION = 18;

    /**
     * The single shared helper. It is read and written only inside the synchronized getInstance,
     * so two threads cannot each create one.
     */
    private static DatabaseHelper INSTANCE = null;
    /**
     * Holds the application context, not the caller's context, so the static INSTANCE does not
     * keep an Activity reachable. onCreate and upgradeResortsAndPins pass it to model code.
     */
    private Context mCtx;

    /**
     * Per-model DAO cache. Each field stays null until its getter first runs, and close() sets it
     * back to null. The second type argument is the id type, which is String only for User and
     * Group.
     */
    private Dao<User, String> mUserDao = null;
    private Dao<UserFriend, Integer> mUserFriendDao = null;
    private Dao<Group, String> mGroupDao = null;
    private Dao<GroupPin , Integer> mGroupPinDao = null;
    private Dao<GroupStats, Integer> mGroupStatsDao = null;
    private Dao<Resort, Integer> mResortDao = null;
    private Dao<ResortFace, Integer> mResortFaceDao = null;
    private Dao<Pin, Integer> mPinDao = null;
    private Dao<Promo, Integer> mPromoDao = null;
    private Dao<UserPin, Integer> mUserPinDao = null;
    private Dao<ResortPin, Integer> mResortPinDao = null;
    private Dao<ResortDayStat, Integer> mResortDayStatDao = null;
    private Dao<SeasonStats, Integer> mSeasonStatsDao = null;
    private Dao<LifetimeStats, Integer> mLifetimeStatsDao = null;
    private Dao<Album, Integer> mAlbumDao = null;
    private Dao<Photo, Integer> mPhotoDao = null;
    private Dao<Lift, Integer> mLiftDao = null;
    private Dao<Terrain, Integer> mTerrainDao = null;
    private Dao<Run, Integer> mRunDao = null;
    private Dao<WeatherForecast, Integer> mWeatherForecastDao = null;
    private Dao<SnowCondition, Integer> mSnowConditionDao = null;
    private Dao<ShareSettings, Integer> mSettingsDao = null;
    private Dao<MountainCamera, Integer> mMountainCameraDao = null;
    private Dao<RoadCondition, Integer> mRoadConditionDao = null;
    private Dao<FeedItem, Integer> mFeedItemDao = null;
    private Dao<UserFeedItem, Integer> mUserFeedItemDao = null;
    private Dao<GroupFeedItem, Integer> mGroupFeedItemDao = null;
    private Dao<FriendsFeedItem, Integer> mFriendsFeedItemDao = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = context.getApplicationContext();
    }

     /**
      * The context from the first call builds the helper, and later calls ignore their context
      * argument. INSTANCE is never reset here, so after close() this still returns the same
      * object.
      */
     public static synchronized DatabaseHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DatabaseHelper(context);
        }
         return INSTANCE;
     }

    /**
     * Returns an ArrayList<Class> listing all ORMLite-annotated data model classes
     * @return ArrayList<Class>
     */
    private ArrayList<Class> getTableClasses() {
        // Builds a new modifiable list on every call, so callers may change it freely. The order
        // here is the order in which onCreate creates tables and later checks them for preloading.
        ArrayList<Class> tableClasses = new ArrayList<Class>(Arrays.<Class>asList(
                User.class,
                UserFriend.class,
                Group.class,
                GroupPin.class,
                GroupStats.class,
                Resort.class,
                ResortFace.class,
                Pin.class,
                Promo.class,
                UserPin.class,
                ResortPin.class,
                ResortDayStat.class,
                SeasonStats.class,
                LifetimeStats.class,
                Album.class,
                Photo.class,
                Lift.class,
                Terrain.class,
                Run.class,
                WeatherForecast.class,
                SnowCondition.class,
                ShareSettings.class,
                MountainCamera.class,
                RoadCondition.class,
                FeedItem.class,
                UserFeedItem.class,
                GroupFeedItem.class,
                FriendsFeedItem.class
        ));

        return tableClasses;
    }

    /**
     * Runs only when no database file exists yet. The two loops are kept separate so that every
     * table exists before any preload code writes rows.
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        try {
            ArrayList<Class> tableClasses = getTableClasses();
            for (Class tableClass : tableClasses) {
                // An SQLException from any table stops the loop and reaches the outer catch, so
                // later tables in the list are not created.
                TableUtils.createTable(connectionSource, tableClass);
            }

            // Second pass over the same list, which starts only after every createTable call has
            // succeeded.
            for (Class preloadableTableClass : tableClasses) {
                // getInterfaces returns only the interfaces this class declares itself, so a class
                // that gets PreloadableTable only from a superclass is not matched here.
                Class[] interfaces = preloadableTableClass.getInterfaces();
                for (Class iface : interfaces) {
                    if (iface.equals(PreloadableTable.class)) {

                        Log.d("TAG", "preloadable table: " + preloadableTableClass.getSimpleName());

                        // we have a preloadable class

                        try {
                            Method createInstanceMethod;

                            // getMethod finds only a public method with exactly one Context
                            // parameter, searching the class and its superclasses. When there is
                            // none it throws NoSuchMethodException, which the catch below logs.
                            createInstanceMethod = preloadableTableClass.getMethod("createInstance", Context.class);

                            if (createInstanceMethod == null) {
                                Log.w(TAG, String.format("Class \"%s\" implements PreloadableTable, but does not have a \"createInstance\" method", preloadableTableClass.getSimpleName()));
                                continue;
                            }

                            // The null receiver works only for a static createInstance. An
                            // instance method makes invoke throw, and that exception is caught
                            // below.
                            Object preloadableTableInstance = createInstanceMethod.invoke(null, mCtx);

                            // The cast throws ClassCastException if createInstance returns
                            // something that is not a PreloadableTable. That exception is also
                            // caught below.
                            PreloadableTable preloadableTable = (PreloadableTable)preloadableTableInstance;

                            // The class supplies its own rows through preloadTable, using the
                            // application context.
                            preloadableTable.preloadTable(mCtx);

                        } catch (Exception e) {
                            Log.e(TAG, "Unable to createInstance and preloadTable for " + preloadableTableClass.getName());
                            e.printStackTrace();

                        }
                    }
                }
            }

        } catch (SQLException e) {
            // Turns a table-creation failure into an unchecked exception, so onCreate fails
            // instead of leaving a partly built schema. Preload failures never reach this catch.
            Log.d(TAG, "Can't create database:" + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties four tables by dropping and recreating them, then reloads resorts and pins from the
     * app's raw resources. SeasonStats and GroupStats stay empty afterwards, because nothing here
     * refills them.
     */
    public void upgradeResortsAndPins (){
        // The true flag on dropTable tells ORMLite to ignore errors, so a missing table does not
        // stop the rebuild. An SQLException from a createTable or a save lands in the catch, and
        // every later step is skipped.
        try {
            //delete the existing resorts, pins and stats from the database
            TableUtils.dropTable(getConnectionSource(), Resort.class, true);
            // Each table is recreated right after it is dropped. An error partway through
            // therefore leaves only the steps after it undone, and no table is left missing.
            TableUtils.createTable(getConnectionSource(), Resort.class);

            TableUtils.dropTable(getConnectionSource(), Pin.class, true);
            TableUtils.createTable(getConnectionSource(), Pin.class);

            TableUtils.dropTable(getConnectionSource(), SeasonStats.class, true);
            TableUtils.createTable(getConnectionSource(), SeasonStats.class);

            TableUtils.dropTable(getConnectionSource(), GroupStats.class, true);
            TableUtils.createTable(getConnectionSource(), GroupStats.class);



            //parse and save new data to the database
            Resort.saveResorts(mCtx, StringUtils.readRawResourceAsString(mCtx, R.raw.resorts));
            // Runs after the Resort load and reads its own raw resource. The resort and pin tables
            // are reloaded in that order.
            Pin.savePins(mCtx, StringUtils.readRawResourceAsString(mCtx, R.raw.pins));

        } catch (SQLException e) {
            // The error is only printed, and the method returns normally. Callers cannot tell that
            // tables may be left empty.
            e.printStackTrace();
        }
    }

    /**
     * Data in rebuilt tables is lost, and this method does not reload it. In the code shown,
     * upgradeResortsAndPins is the method that refills Resort and Pin. An oldVersion outside 14 to
     * 17 matches no case, so nothing is dropped, rebuilt or altered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // in the event we get a really old version of the db, this switch/case will
        // drop each table up to the newest schema, but the drops will fall through for older schemas.
        // e.g., it's okay we were on version 3 and we drop a table in "case 5" of the switch in order to upgrade to v6.
        // version 3 would fall through and and drop the table in its "case 5" as well.

        // for a new version, add the new version to the beginning of the switch within the original schema with
        //     "case <old schema version>" and fall through the tables that you're acting upon starting with the
        //     last version you were on, and add all of the tables you're acting upon.
        // be sure to add a break at the end

        ArrayList<String> sqlStatements = new ArrayList<>();

        // A set, so a table added by more than one case is rebuilt only once. Its iteration order
        // is unspecified, so the tables are not rebuilt in any fixed order.
        HashSet<Class> tablesToRebuild = new HashSet<>();

        // Cases fall through, so everything from the matching case down to the break is collected.
        // From 14 that is 1 + 8 + 4 = 13 tables and 3 SQL statements. From 15 it is 12 tables and
        // 3 statements. From 16 or 17 it is just the 4 tables of that case.
        switch(oldVersion) {
            // No break before the next case, so an upgrade from 14 also runs every step of cases
            // 15 through 17.
            case 14:
                tablesToRebuild.add(Terrain.class);
            case 15:
                tablesToRebuild.add(GroupPin.class);
                tablesToRebuild.add(UserPin.class);
                tablesToRebuild.add(ResortDayStat.class);
                tablesToRebuild.add(Photo.class);
                // In SQLite, CREATE UNIQUE INDEX fails if existing rows already share an id, or if
                // an index with this name already exists. The failure is caught per statement in
                // the loop below.
                sqlStatements.add("CREATE UNIQUE INDEX `users_id_idx` on `users` (`id`)"); // make users' IDs unique
                sqlStatements.add("CREATE UNIQUE INDEX `pins_id_idx` on `pins` (`id`)"); // make pins' IDs unique
                tablesToRebuild.add(FeedItem.class);
                tablesToRebuild.add(UserFeedItem.class);
                tablesToRebuild.add(GroupFeedItem.class);
                tablesToRebuild.add(FriendsFeedItem.class);
                // Existing group rows get NULL in the new column. If the column already exists,
                // the statement fails and the failure is only printed.
                sqlStatements.add("ALTER TABLE `group` ADD `lastActivity` BIGINT"); // add lastActivity column to group table
            case 16:
            // Versions 16 and 17 share one body, so both rebuild the same four tables. The break
            // here ends the fall-through for every earlier case.
            case 17:
                tablesToRebuild.add(Resort.class);
                tablesToRebuild.add(Pin.class);
                tablesToRebuild.add(SeasonStats.class);
                tablesToRebuild.add(GroupStats.class);
                break;
        }

        // Each table is dropped and then recreated, in that order. A failure is caught per table,
        // so one bad table does not stop the others from being rebuilt.
        for (Class tableToRebuild : tablesToRebuild) {
            try {
                TableUtils.dropTable(connectionSource, tableToRebuild, true);
                TableUtils.createTable(connectionSource, tableToRebuild);
            } catch (SQLException e) { e.printStackTrace(); }
        }

        // The raw statements run only after every rebuild. An index or column change therefore
        // applies to a table in its final state for this upgrade.
        for (String sqlStatement : sqlStatements) {
            try {
                // The User DAO serves only as a handle for running raw SQL, so the statement does
                // not have to touch the users table. The first call also fills mUserDao.
                getUserDao().executeRaw(sqlStatement);
            } catch (SQLException e) { e.printStackTrace(); }
        }

    }

    /**
     * Every getter below follows this pattern. It returns the cached field if it is set, and
     * otherwise calls getDao and stores the result. Being synchronized, two threads asking at once
     * get the same DAO, and the fetch runs only once per field until close().
     */
    public synchronized Dao<User, String> getUserDao() throws SQLException {
        Dao<User, String> result;

        if (mUserDao != null) {
            result = mUserDao;
        } else {
            result = getDao(User.class);
            mUserDao = result;
        }

        return result;
    }

    /**
     * Keyed by String like getUserDao. The remaining DAOs use Integer ids.
     */
    public synchronized Dao<Group, String> getGroupDao() throws SQLException {
        Dao<Group, String> result;

        if (mGroupDao != null) {
            result = mGroupDao;
        } else {
            result = getDao(Group.class);
            mGroupDao = result;
        }

        return result;
    }

    public synchronized Dao<GroupPin, Integer> getGroupPinDao() throws SQLException {
        Dao<GroupPin, Integer> result;

        if (mGroupPinDao != null) {
            result = mGroupPinDao;
        } else {
            result = getDao(GroupPin.class);
            mGroupPinDao = result;
        }

        return result;
    }

    public synchronized Dao<GroupStats, Integer> getGroupStatsDao() throws SQLException {
        Dao<GroupStats, Integer> result;

        if (mGroupStatsDao != null) {
            result = mGroupStatsDao;
        } else {
            result = getDao(GroupStats.class);
            mGroupStatsDao = result;
        }

        return result;
    }

    public synchronized Dao<UserFriend, Integer> getUserFriendDao() throws SQLException {
        Dao<UserFriend, Integer> result;

        if (mUserFriendDao != null) {
            result = mUserFriendDao;
        } else {
            result = getDao(UserFriend.class);
            mUserFriendDao = result;
        }

        return result;
    }

    public synchronized Dao<Resort, Integer> getResortDao() throws SQLException {
        Dao<Resort, Integer> result;

        if (mResortDao != null) {
            result = mResortDao;
        } else {
            result = getDao(Resort.class);
            mResortDao = result;
        }

        return result;
    }

    public synchronized Dao<ResortFace, Integer> getResortFaceDao() throws SQLException {
        Dao<ResortFace, Integer> result;

        if (mResortFaceDao != null) {
            result = mResortFaceDao;
        } else {
            result = getDao(ResortFace.class);
            mResortFaceDao = result;
        }

        return result;
    }

    /**
     * Returns the Pin DAO. The Pin table is among those dropped by upgradeResortsAndPins and by
     * onUpgrade, which changes its rows but not the cached DAO.
     */
    public synchronized Dao<Pin, Integer> getPinDao() throws SQLException {
        Dao<Pin, Integer> result;

        if (mPinDao != null) {
            result = mPinDao;
        } else {
            result = getDao(Pin.class);
            mPinDao = result;
        }

        return result;
    }

    public synchronized Dao<Promo, Integer> getPromoDao() throws SQLException {
        Dao<Promo, Integer> result;

        if (mPromoDao != null) {
            result = mPromoDao;
        } else {
            result = getDao(Promo.class);
            mPromoDao = result;
        }

        return result;
    }

    public synchronized Dao<UserPin, Integer> getUserPinDao() throws SQLException {
        Dao<UserPin, Integer> result;

        if (mUserPinDao != null) {
            result = mUserPinDao;
        } else {
            result = getDao(UserPin.class);
            mUserPinDao = result;
        }

        return result;
    }

    public synchronized Dao<ResortPin, Integer> getResortPinDao() throws SQLException {
        Dao<ResortPin, Integer> result;

        if (mResortPinDao != null) {
            result = mResortPinDao;
        } else {
            result = getDao(ResortPin.class);
            mResortPinDao = result;
        }

        return result;
    }

    public synchronized Dao<ResortDayStat, Integer> getResortDayStatDao() throws SQLException {
        Dao<ResortDayStat, Integer> result;

        if (mResortDayStatDao != null) {
            result = mResortDayStatDao;
        } else {
            result = getDao(ResortDayStat.class);
            mResortDayStatDao = result;
        }

        return result;
    }

    public synchronized Dao<SeasonStats, Integer> getSeasonStatsDao() throws SQLException {
        Dao<SeasonStats, Integer> result;

        if (mSeasonStatsDao != null) {
            result = mSeasonStatsDao;
        } else {
            result = getDao(SeasonStats.class);
            mSeasonStatsDao = result;
        }

        return result;
    }

    public synchronized Dao<LifetimeStats, Integer> getLifetimeStatsDao() throws SQLException {
        Dao<LifetimeStats, Integer> result;

        if (mLifetimeStatsDao != null) {
            result = mLifetimeStatsDao;
        } else {
            result = getDao(LifetimeStats.class);
            mLifetimeStatsDao = result;
        }

        return result;
    }

    public synchronized Dao<Album, Integer> getAlbumDao() throws SQLException {
        Dao<Album, Integer> result;

        if (mAlbumDao != null) {
            result = mAlbumDao;
        } else {
            result = getDao(Album.class);
            mAlbumDao = result;
        }

        return result;
    }

    public synchronized Dao<Photo, Integer> getPhotoDao() throws SQLException {
        Dao<Photo, Integer> result;

        if (mPhotoDao != null) {
            result = mPhotoDao;
        } else {
            result = getDao(Photo.class);
            mPhotoDao = result;
        }

        return result;
    }

    public synchronized Dao<Lift, Integer> getLiftDao() throws SQLException {
        Dao<Lift, Integer> result;

        if (mLiftDao != null) {
            result = mLiftDao;
        } else {
            result = getDao(Lift.class);
            mLiftDao = result;
        }

        return result;
    }

    /**
     * Terrain is rebuilt only when upgrading from version 14, which is the first step of the
     * fall-through switch.
     */
    public synchronized Dao<Terrain, Integer> getTerrainDao() throws SQLException {
        Dao<Terrain, Integer> result;

        if (mTerrainDao != null) {
            result = mTerrainDao;
        } else {
            result = getDao(Terrain.class);
            mTerrainDao = result;
        }

        return result;
    }

    public synchronized Dao<Run, Integer> getRunDao() throws SQLException {
        Dao<Run, Integer> result;

        if (mRunDao != null) {
            result = mRunDao;
        } else {
            result = getDao(Run.class);
            mRunDao = result;
        }

        return result;
    }

    public synchronized Dao<WeatherForecast, Integer> getWeatherForecastDao() throws SQLException {
        Dao<WeatherForecast, Integer> result;

        if (mWeatherForecastDao != null) {
            result = mWeatherForecastDao;
        } else {
            result = getDao(WeatherForecast.class);
            mWeatherForecastDao = result;
        }

        return result;
    }

    public synchronized Dao<SnowCondition, Integer> getSnowConditionDao() throws SQLException {
        Dao<SnowCondition, Integer> result;

        if (mSnowConditionDao != null) {
            result = mSnowConditionDao;
        } else {
            result = getDao(SnowCondition.class);
            mSnowConditionDao = result;
        }

        return result;
    }

    /**
     * Returns the DAO for ShareSettings, stored in mSettingsDao.
     */
    public synchronized Dao<ShareSettings, Integer> getSettingsDao() throws SQLException {
        Dao<ShareSettings, Integer> result;

        if (mSettingsDao != null) {
            result = mSettingsDao;
        } else {
            result = getDao(ShareSettings.class);
            mSettingsDao = result;
        }

        return result;
    }

    public synchronized Dao<MountainCamera, Integer> getMountainCameraDao() throws SQLException {
        Dao<MountainCamera, Integer> result;

        if (mMountainCameraDao != null) {
            result = mMountainCameraDao;
        } else {
            result = getDao(MountainCamera.class);
            mMountainCameraDao = result;
        }

        return result;
    }

    public synchronized Dao<RoadCondition, Integer> getRoadConditionDao() throws SQLException {
        Dao<RoadCondition, Integer> result;

        if (mRoadConditionDao != null) {
            result = mRoadConditionDao;
        } else {
            result = getDao(RoadCondition.class);
            mRoadConditionDao = result;
        }

        return result;
    }

    public synchronized Dao<FeedItem, Integer> getFeedItemDao() throws SQLException {
        Dao<FeedItem, Integer> result;

        if (mFeedItemDao != null) {
            result = mFeedItemDao;
        } else {
            result = getDao(FeedItem.class);
            mFeedItemDao = result;
        }

        return result;
    }

    public synchronized Dao<UserFeedItem, Integer> getUserFeedItemDao() throws SQLException {
        Dao<UserFeedItem, Integer> result;

        if (mUserFeedItemDao != null) {
            result = mUserFeedItemDao;
        } else {
            result = getDao(UserFeedItem.class);
            mUserFeedItemDao = result;
        }

        return result;
    }

    public synchronized Dao<GroupFeedItem, Integer> getGroupFeedItemDao() throws SQLException {
        Dao<GroupFeedItem, Integer> result;

        if (mGroupFeedItemDao != null) {
            result = mGroupFeedItemDao;
        } else {
            result = getDao(GroupFeedItem.class);
            mGroupFeedItemDao = result;
        }

        return result;
    }

    /**
     * The last of the 28 getters, each of which matches one class in getTableClasses and one cache
     * field.
     */
    public synchronized Dao<FriendsFeedItem, Integer> getFriendsFeedItemDao() throws SQLException {
        Dao<FriendsFeedItem, Integer> result;

        if (mFriendsFeedItemDao != null) {
            result = mFriendsFeedItemDao;
        } else {
            result = getDao(FriendsFeedItem.class);
            mFriendsFeedItemDao = result;
        }

        return result;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // The parent closes the connections first, and then every cache field is cleared. A getter
        // called afterwards fetches a fresh DAO through getDao instead of returning one tied to
        // the closed connection.
        super.close();
        mUserDao = null;
        mUserFriendDao = null;
        mGroupDao = null;
        mGroupPinDao = null;
        mGroupStatsDao = null;
        mResortDao = null;
        mResortFaceDao = null;
        mPinDao = null;
        mPromoDao = null;
        mUserPinDao = null;
        mResortPinDao = null;
        mResortDayStatDao = null;
        mSeasonStatsDao = null;
        mLifetimeStatsDao = null;
        mAlbumDao = null;
        mPhotoDao = null;
        mLiftDao = null;
        mTerrainDao = null;
        mRunDao = null;
        mWeatherForecastDao = null;
        mSnowConditionDao = null;
        mSettingsDao = null;
        mMountainCameraDao = null;
        mRoadConditionDao = null;
        mFeedItemDao = null;
        mUserFeedItemDao = null;
        mGroupFeedItemDao = null;
        // INSTANCE is not cleared here, so getInstance keeps returning this helper after close().
        mFriendsFeedItemDao = null;
    }
}
