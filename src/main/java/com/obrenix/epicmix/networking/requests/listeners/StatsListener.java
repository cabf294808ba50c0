package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;

import java.util.List;

/**
 * StatsListener to listen for callbacks for stats
 */
public interface StatsListener extends DataRequestListener {
	/**
	 * Day Stats have been received
	 * @param dayStats for a User
	 */
	void dayStatsReceived(List<ResortDayStat> dayStats);
	/**
	 * Season Stats have been received
	 * @param seasonStats for a User
	 */
	void seasonStatsReceived(List<SeasonStats> seasonStats);
	/**
	 * Lifetime Stats have been received
	 * @param lifetimeStats for a User
	 */
	void lifetimeStatsReceived(LifetimeStats lifetimeStats);
}
