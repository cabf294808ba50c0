/*
 * Fetches a user's day, season or lifetime ski statistics from the server, stores them in the
 * local database and passes the stored objects to registered StatsListener instances. Each public
 * retrieve method funnels into retrieveStats, which checks a Throttle kept per stats type and per
 * user. Only when that throttle has expired does it start a StatsRequest with this controller as
 * its listener. The request callbacks route the JSON by request type to one of three parse
 * methods, each of which writes to the database and then fires the matching notify method.
 * Listeners must be added before a request starts, because requestDidFinish clears the whole set.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.obrenix.epicmix.data.DatabaseHelper;
import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.StatsRequest;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.networking.requests.listeners.StatsListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsController extends BaseController implements RequestListener {
    /**
     * Filled with the request type and either the user id or the word "current", so each stats
     * type has its own throttle for each user and another for the signed-in user.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.StatsController.%d.%s";
    private static final String TAG = StatsController.class.getSimpleName();

    /**
     * Notified of start, failure, finish and parsed results; being a HashSet, adding the same
     * listener twice still yields one callback per event.
     */
    protected Set<StatsListener> mListeners = new HashSet<StatsListener>();

    public StatsController(Context context) {
        super(context);
    }

    /**
     * A null user maps to the "current" key, so retrieveDayStats() and retrieveDayStats(null)
     * share one throttle, while a user with id 42 gets a key ending in "42".
     */
    private Throttle getThrottle(int type, User user) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT, type, (user == null) ? "current" : user.getId()));
    }

    private StatsRequest retrieveStats(int type, User user) {
        StatsRequest request = null;

        Throttle throttle = getThrottle(type, user);
        // The expiry is read from the "UserStats" endpoint setting on every call, so all three
        // stats types share one interval even though their throttles are separate.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "UserStats"));

        if (throttle.isExpired()) {
            // The request time is recorded before the network call starts, so a second call made
            // while this one is in flight is throttled too.
            throttle.updateLastRequestTime();
            request = new StatsRequest(getContext(), type, user);
            request.startRemote(this);
        }

        // Null means the throttle had not expired and no request was started, so callers cannot
        // count on listener callbacks following.
        return request;
    }

    public StatsRequest retrieveDayStats(User user) {
        return retrieveStats(StatsRequest.TYPE_DAY, user);
    }

    public StatsRequest retrieveDayStats() {
        return retrieveDayStats(null);
    }

    public StatsRequest retrieveSeasonStats(User user) {
        return retrieveStats(StatsRequest.TYPE_SEASON, user);
    }

    public StatsRequest retrieveSeasonStats() {
        return retrieveSeasonStats(null);
    }

    public StatsRequest retrieveLifetimeStats(User user) {
        return retrieveStats(StatsRequest.TYPE_LIFETIME, user);
    }

    public StatsRequest retrieveLifetimeStats() {
        return retrieveLifetimeStats(null);
    }

    /**
     * Reads the day-type throttle for the given user; pass null to check the signed-in user's
     * entry, matching the key used by retrieveDayStats().
     */
    public boolean didPreviousDayThrottleSucceed(User user) {
        Throttle throttle = getThrottle(StatsRequest.TYPE_DAY, user);
        return throttle.didPreviousSucceed();
    }

    public boolean didPreviousSeasonThrottleSucceed(User user) {
        Throttle throttle = getThrottle(StatsRequest.TYPE_SEASON, user);
        return throttle.didPreviousSucceed();
    }

    public boolean didPreviousLifetimeThrottleSucceed(User user) {
        Throttle throttle = getThrottle(StatsRequest.TYPE_LIFETIME, user);
        return throttle.didPreviousSucceed();
    }

    /**
     * Each element of "resortDayStats" is created or updated for the user inside one database
     * transaction, and each resulting object is collected in order for the listeners.
     */
    private void parseDayStats(User user, JSONObject json) {
        final Context context = getContext();
        final JSONArray jsonStats = json.optJSONArray("resortDayStats");

        final List<ResortDayStat> stats = new ArrayList<ResortDayStat>();

        if (jsonStats != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                // ORMLite commits only if the callable returns normally; an exception from any
                // element rolls back every write in this batch and surfaces here as SQLException.
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int len = jsonStats.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonStat = jsonStats.optJSONObject(i);
                            ResortDayStat stat = ResortDayStat.createOrUpdate(context, user, jsonStat);
                            stats.add(stat);
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                // The error is printed and not rethrown, so listeners are still notified below
                // with whatever the list holds.
                e.printStackTrace();
            }
        }

        // Runs even when the "resortDayStats" array is missing, in which case listeners get an
        // empty list.
        notifyDayStatsListeners(stats);
    }

    private void parseSeasonStats(User user, JSONObject json) {
        final Context context = getContext();
        final JSONArray jsonStats = json.optJSONArray("seasonStats");

        final List<SeasonStats> stats = new ArrayList<SeasonStats>();

        if (jsonStats != null) {
            ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The user's existing season rows are removed before the new ones are
                        // created, so the table mirrors the response; being inside the
                        // transaction, a failure part way rolls the deletion back as well.
                        SeasonStats.deleteForUser(context, user);

                        int len = jsonStats.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonStat = jsonStats.optJSONObject(i);
                            SeasonStats stat = SeasonStats.create(context, user, jsonStat);
                            stats.add(stat);
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        notifySeasonStatsListeners(stats);
    }

    private void parseLifetimeStats(User user, JSONObject json) {
        JSONArray statsJson = json.optJSONArray("lifeTimeStats");

        // Only the first element of "lifeTimeStats" is used; a missing or empty array stores
        // nothing and notifies no listener, unlike the day and season paths.
        if (statsJson != null && statsJson.length() > 0) {
            LifetimeStats stats = LifetimeStats.createOrUpdate(getContext(), user, statsJson.optJSONObject(0));
            notifyLifetimeStatsListeners(stats);
        }
    }

    // RequestListener
    @Override
    public void requestDidSucceed(Request r, JSONObject json) {
        // A null body is skipped here with no failure callback, so listeners get neither a result
        // nor a failure from this method.
        if (json != null) {
            StatsRequest request = (StatsRequest) r;

            int type = request.getType();
            // The throttle is looked up with the request's own user, which may be null, so the
            // same "current" key set when the request started is the one marked as updated.
            getThrottle(type, request.getUser()).updateLastUpdateTime();

            // The user passed to the parsers is built from the response body, not taken from the
            // request.
            User user = User.createOrUpdate(getContext(), json);

            // A type other than the three constants falls through without parsing or notifying.
            switch (type) {
                case StatsRequest.TYPE_DAY:
                    parseDayStats(user, json);
                    break;
                case StatsRequest.TYPE_SEASON:
                    parseSeasonStats(user, json);
                    break;
                case StatsRequest.TYPE_LIFETIME:
                    parseLifetimeStats(user, json);
                    break;
            }
        }
    }

    @Override
    public void requestDidFail(Request request, String exceptionString) {
        Log.d(TAG, "EXCEPTION: " + exceptionString);
        for (StatsListener l : mListeners) {
            l.dataRequestFailed();
        }
    }

    @Override
    public void requestDidStart() {
        for (StatsListener l : mListeners) {
            l.dataRequestStarted();
        }
    }

    @Override
    public void requestDidFinish() {
        for (StatsListener l : mListeners) {
            l.dataRequestFinished();
        }

        // Listeners are dropped after every finished request, so a screen that wants results from
        // the next request must add itself again first.
        removeAllListeners();
    }

    // StatsListener
    public void addListener(StatsListener l) {
        mListeners.add(l);
    }

    public void removeListener(StatsListener l) {
        mListeners.remove(l);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public void notifyDayStatsListeners(List<ResortDayStat> data) {
        for (StatsListener l : mListeners) {
            l.dayStatsReceived(data);
        }
    }

    public void notifySeasonStatsListeners(List<SeasonStats> data) {
        for (StatsListener l : mListeners) {
            l.seasonStatsReceived(data);
        }
    }

    public void notifyLifetimeStatsListeners(LifetimeStats data) {
        for (StatsListener l : mListeners) {
            l.lifetimeStatsReceived(data);
        }
    }
}
