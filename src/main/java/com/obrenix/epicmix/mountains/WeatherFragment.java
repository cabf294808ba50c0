/*
 * Shows today's forecast and snow figures for the selected resort, or a coming-soon layout, or a
 * call-to-action text when no data arrived and no load is pending. On view creation it asks the
 * weather controller to refresh and then calls updateDisplayForResort. That method starts two
 * background tasks, one for the forecast list and one for snow conditions, and each controller
 * finish or mountain change repeats it. mPendingLoads counts controller requests and tasks in
 * flight. mWeatherReceived records whether either task delivered data, and updateViewForCta
 * combines the two to choose between the forecast layout and the CTA.
 */
package com.obrenix.epicmix.mountains;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.SnowCondition;
import com.obrenix.epicmix.data.WeatherForecast;
import com.obrenix.epicmix.networking.controllers.WeatherController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.DateUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Listens both to the weather controller and to the host activity's mountain changes.
 */
public class WeatherFragment extends LoadDataFragment implements SimpleListListener<WeatherForecast>,
		MountainsActivity.MountainsActivityMountainChangedListener {
	private TextView mHighTempTextView;
	private TextView mLowTempTextView;
	private TextView mForecastStringTextView;
	private ImageView mForecastImageView;
	private TextView mNewSnowTextView, mLast48HoursTextView, mLast7DaysTextView;
	private TextView mMidMtnBaseTextView;
	private TextView mDateTextView;

	private TextView mCtaText;
	private View mNormalLayout;
	private View mComingSoonLayout;

	private WeatherController mWeatherController;
	/**
	 * Example: a refresh plus both tasks gives 3; when the forecast task ends empty the value is
	 * 2, so the CTA is not yet shown.
	 */
	private int          mPendingLoads  = 0;
	/**
	 * Set when either the forecast or the snow conditions arrive with data. updateDisplayForResort
	 * resets it for each resort.
	 */
	private boolean      mWeatherReceived = false;
	private Resort       mResort;

	/**
	 * Stores only the resort id in the arguments bundle, so onAttach can look the resort up again.
	 */
	public WeatherFragment(Resort resort) {
		super();
		setArguments(new Bundle());
		getArguments().putInt(MountainsActivity.ARG_RESORT_ID, resort.getId());
	}

	// Used when the framework recreates the fragment; the resort comes back from its arguments.
	public WeatherFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mResort = Resort.getById(activity, getArguments().getInt(MountainsActivity.ARG_RESORT_ID));
		// Verify that the host activity is a MountainsActivity
		try {
			// Register with the host so we receive mountain change events
			((MountainsActivity) activity).addListener(this);
		} catch (ClassCastException e) {
			// The activity is not a MountainsActivity, throw exception
			throw new ClassCastException(activity.toString()
                    + " must implement MountainChangedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.weather_forecast, container, false);
		mDateTextView = (TextView) view.findViewById(R.id.date);
		// Shows the device's date when the view is created, not a date taken from the forecast.
		mDateTextView.setText(DateUtils.LONG_DATE_FORMAT.format(Calendar.getInstance().getTime()));
		mNormalLayout = view.findViewById(R.id.normal_layout);
		mCtaText = (TextView) view.findViewById(R.id.cta_text);
		mComingSoonLayout = view.findViewById(R.id.weather_comingSoon_container);
		mHighTempTextView = (TextView) view.findViewById(R.id.high_temp);
		mLowTempTextView = (TextView) view.findViewById(R.id.low_temp);
		mForecastStringTextView = (TextView) view.findViewById(R.id.forecast_string);
		mForecastImageView = (ImageView) view.findViewById(R.id.forecast_image);
		mNewSnowTextView = (TextView) view.findViewById(R.id.new_snow);
		mLast48HoursTextView = (TextView) view.findViewById(R.id.last_48_hours);
		mLast7DaysTextView = (TextView) view.findViewById(R.id.last_7_days);
		mMidMtnBaseTextView = (TextView) view.findViewById(R.id.mid_mtn_base);

		mWeatherController = new WeatherController(getActivity());
		mWeatherController.addListener(this);
		// The refresh is requested first; updateDisplayForResort then shows stored data at once,
		// and dataRequestFinished repeats it when the controller reports the end.
		mWeatherController.refreshWeather();

		updateDisplayForResort(mResort);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			((MountainsActivity) getActivity()).removeListener(this);
		} catch (Exception e) {
		}
	}

	private void updateWeatherForecast(final Resort resort) {
		// Fetches the forecast list through the controller off the main thread; the counter
		// changes in onPreExecute and onPostExecute, both on the main thread.
		new AsyncTask<Void, Void, List<WeatherForecast>>() {
			@Override
			protected void onPreExecute() {
				mPendingLoads++;
			}

			@Override
			protected List<WeatherForecast> doInBackground(Void... ignored) {
				return mWeatherController.getWeatherForecast(resort);
			}

			@Override
			protected void onPostExecute(List<WeatherForecast> result) {
				mPendingLoads--;
				setWeatherForecast(result);
				updateViewForCta();
			}
		}.execute();
	}

	private void updateSnowConditions(final Resort resort) {
		new AsyncTask<Void, Void, SnowCondition>() {
			@Override
			protected void onPreExecute() {
				mPendingLoads++;
			}

			@Override
			protected SnowCondition doInBackground(Void... ignored) {
				return mWeatherController.getSnowConditions(resort);
			}

			@Override
			protected void onPostExecute(SnowCondition result) {
				mPendingLoads--;
				setSnowCondition(result);
				updateViewForCta();
			}
		}.execute();
	}

	private void setWeatherForecast(List<WeatherForecast> weatherForecasts) {
		final Context context = getActivity();

		// Needs an attached activity for the resource lookup; a null or empty list leaves the
		// views and mWeatherReceived unchanged.
		if (context != null && weatherForecasts != null && weatherForecasts.size() > 0) {
			mWeatherReceived = true;
			// Currently, we're displaying just the first item from the list which is today's forecast.

			final WeatherForecast todaysForecast = weatherForecasts.get(0);

			mHighTempTextView
					.setText(String.valueOf(todaysForecast.getTemperatureHigh()) + "\u00B0");
			mLowTempTextView.setText(String.valueOf(todaysForecast.getTemperatureLow()) + "\u00B0");
			mForecastStringTextView.setText(todaysForecast.getSummaryDescription());
			// Looks the forecast's icon name up as a drawable of this package at run time;
			// getIdentifier returns 0 when none exists, and then the previous image stays.
			final int forecastImageResourceId = context.getResources().getIdentifier(
					todaysForecast.getIconName(), "drawable", context.getPackageName());
			if (forecastImageResourceId != 0) {
				mForecastImageView.setImageResource(forecastImageResourceId);
			}
		}
	}

	private void setSnowCondition(SnowCondition snowCondition) {
		if (snowCondition != null) {
			mWeatherReceived = true;
			// Each snow amount is shown with a double-quote sign appended.
			mNewSnowTextView.setText(String.valueOf(snowCondition.getNewSnow()) + "\"");
			mLast48HoursTextView.setText(String.valueOf(snowCondition.getLast48Hours()) + "\"");
			mLast7DaysTextView.setText(String.valueOf(snowCondition.getLast7Days()) + "\"");
			mMidMtnBaseTextView.setText(String.valueOf(snowCondition.getMidMountainBase()) + "\"");
		}
	}

	// Shows the whole forecast layout once data arrived, or the CTA when nothing is loading.
	private void updateViewForCta() {
		// While the coming-soon layout is visible, received data never reveals the forecast
		// layout; the CTA branch then applies once no load is pending.
		if (mWeatherReceived && mComingSoonLayout.getVisibility() != View.VISIBLE) {
			mCtaText.setVisibility(View.GONE);
			mNormalLayout.setVisibility(View.VISIBLE);
		} else if (mPendingLoads == 0) {
			mCtaText.setVisibility(View.VISIBLE);
			mNormalLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void listReceived(List<WeatherForecast> list) {
	}

	@Override
	public void dataRequestStarted() {
		notifyDataRequestStarted();
		mPendingLoads++;
	}

	@Override
	public void dataRequestFailed() {
	}

	@Override
	public void dataRequestFinished() {
		notifyDataRequestFinished();
		// The counter drops here before updateDisplayForResort starts two new tasks, which raise
		// it again.
		mPendingLoads--;
		updateDisplayForResort(mResort);
	}

	@Override
	public void onMountainChanged(Resort resort) {
		mResort = resort;
		updateDisplayForResort(mResort);
	}

	public void updateDisplayForResort(Resort resort) {
		// Resort id 9 shows the "coming soon" layout instead of the forecast
		if (resort.getId() == Resort.RESORT_KIRKWOOD) {
			mComingSoonLayout.setVisibility(View.VISIBLE);
			mNormalLayout.setVisibility(View.GONE);
		} else {
			mComingSoonLayout.setVisibility(View.GONE);
			// This resort's loads decide anew whether data was received.
			mWeatherReceived = false;
			mNormalLayout.setVisibility(View.VISIBLE);
			// Every call starts both tasks, so quick mountain changes can have several pairs
			// running, each counted in mPendingLoads.
			updateWeatherForecast(resort);
			updateSnowConditions(resort);
		}
	}
}
