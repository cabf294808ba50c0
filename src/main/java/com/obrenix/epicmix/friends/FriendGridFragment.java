/*
 * Shows the current user's friends in a grid sorted by user name, optionally narrowed to one
 * resort chosen in a mountain picker. onCreateView wires up the grid, its adapter and, when the
 * fragment arguments turn the filter on, the picker. Each load goes through updateFriends, which
 * queries friends off the UI thread and hands the list to the adapter. mResortId is shared between
 * the picker listener and the background query. The first load and every picker change also report
 * a page view, and tapping a cell opens that friend's profile with the analytics prefix.
 */
package com.obrenix.epicmix.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.obrenix.epicmix.adapters.UserGridAdapter;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserFriend;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.UserPrefs;
import com.obrenix.epicmix.widgets.MountainPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendGridFragment extends Fragment {
  /**
   * Boolean argument key; when it is absent or false, the picker stays hidden and every friend is
   * listed regardless of resort.
   */
  public static final String ARG_MOUNTAIN_FILTER = "MountainFilter";

  /** Call-to-action text shown when no friends are found. */
  private TextView mCtaText;
  private GridView mFriendGrid;
  private UserGridAdapter mAdapter;
  private MountainPicker mMountainPicker;

  /** Current resort ID for the mountain spinner. */
  private int mResortId = 0;
  /**
   * Empty until setOmniturePrefix is called; it is passed to profile screens and used as the page
   * name when tracking, so it must be set before onCreateView for the first page view to carry it.
   */
  private String mOmniturePrefix = "";

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.friends_grid, container, false);

    mCtaText = (TextView) view.findViewById(R.id.cta_text);
    mFriendGrid = (GridView) view.findViewById(R.id.friend_grid);

    mFriendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's items are User objects, so the grid position maps straight to the friend
        // whose profile opens.
        User user = (User) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        intent.putExtra(UserProfileActivity.INTENT_KEY_USER_ID, user.getId());
        intent.putExtra(OmnitureReporting.EXTRA_PREFIX, mOmniturePrefix);
        startActivity(intent);
      }
    });

    mAdapter = new UserGridAdapter(getActivity(), 0);
    mFriendGrid.setAdapter(mAdapter);

    // The picker is looked up only when filtering is on; otherwise mMountainPicker stays null, and
    // the unfiltered query and message paths never read it.
    if (hasMountainFilter()) {
      mMountainPicker = (MountainPicker) view.findViewById(R.id.mountain_picker);
      mMountainPicker.setVisibility(View.VISIBLE);
      // Seeds the resort from the picker's current selection so the first load matches what the
      // picker shows.
      mResortId = mMountainPicker.getSelectedMountainId();
      mMountainPicker.setMountainChangedListener(new MountainPicker.OnMountainChangedListener() {
        @Override
        public void onChange(int resortId) {
          mResortId = resortId;
          updateFriends();

          trackResortChange();

        }
      });
    }

    // Initial load and page view; with the filter on, the picker listener repeats both on each
    // change.
    updateFriends();
    trackResortChange();
    return view;
  }

  /**
   * Check whether to set mountain filter.
   * 
   * @return True or False
   */
  private Boolean hasMountainFilter() {
    // Missing arguments count as no filter.
    Boolean hasMountainFilter = false;
    Bundle args = getArguments();
    if (args != null) {
      hasMountainFilter = args.getBoolean(ARG_MOUNTAIN_FILTER, false);
    }
    return hasMountainFilter;
  }

  public void updateFriends() {

    AsyncTask<User, Void, List<User>> task = new AsyncTask<User, Void, List<User>>() {

      @Override
      protected List<User> doInBackground(User... params) {
        // The current user arrives as the only task parameter; a null user yields an empty list
        // without any query.
        User user = params[0];
        List<User> friends = new ArrayList<User>();
        if (user != null) {
          List<UserFriend> userFriends;
          // With the filter on, friends are fetched for mResortId as it stands when the task runs;
          // without it, every friend of the user is fetched.
          if (hasMountainFilter()) {
            userFriends = UserFriend.getByUser(getActivity(), user, false, mResortId);
          } else {
            userFriends = UserFriend.getAllFriendsForUser(getActivity(), user);
          }
          // Orders by friend user name with String.compareTo, which compares character codes, so
          // for example "Zed" sorts before "amy".
          Collections.sort(userFriends, new Comparator<UserFriend>() {
            public int compare(UserFriend f1, UserFriend f2) {
              return f1.getFriend().getUserName().compareTo(f2.getFriend().getUserName());
            }
          });
          for (UserFriend userFriend : userFriends) {
            User friend = userFriend.getFriend();
            friends.add(friend);
          }
          return friends;
        } else {
          return friends;
        }
      }

      @Override
      protected void onPostExecute(List<User> friends) {
        // getActivity is null once the fragment is detached, and in that case the result is
        // dropped without touching any views.
        Context context = getActivity();
        if (context != null) {
          // The call-to-action appears only when a filtered load finds nothing; an empty
          // unfiltered list shows an empty grid with the text hidden.
          if (hasMountainFilter() && (friends == null || friends.isEmpty())) {
            // Resort ID 0 formats the message with the literal "s"; any other ID inserts " at "
            // followed by the picker's selected title.
            if (mResortId == 0) {
              mCtaText.setText(context.getString(R.string.cta_no_friends_on_mountain, "s"));
            } else {
              String mountainStr = " at " + mMountainPicker.getSelectedMountainTitle();
              mCtaText.setText(context.getString(R.string.cta_no_friends_on_mountain, mountainStr));
            }
            mCtaText.setVisibility(View.VISIBLE);
          } else {
            mCtaText.setVisibility(View.GONE);
          }
          // Replaces the grid contents with the sorted list, then redraws.
          mAdapter.setUsers(friends);
          mAdapter.notifyDataSetChanged();
        }
      }
    };

    Activity activity = getActivity();
    if (activity != null) {
      // Without an attached activity no task starts and the grid keeps its current contents.
      task.execute(((EpicApplication) activity.getApplication()).getCurrentUser());
    }
  }

  public void setOmniturePrefix(String value) {
    mOmniturePrefix = value;
  }

  private void trackResortChange() {
    OmnitureReporting omniture = new OmnitureReporting(getActivity());
    String resortName = "All";
    // The reported resort comes from the ID saved in UserPrefs; 0 is reported as "All", and any
    // other ID is looked up for its name.
    int resortID = UserPrefs.getSelectedResortId(getActivity());
    if (resortID != 0) {
      Resort resort = Resort.getById(getActivity(), resortID);
      resortName = resort.getName();
    }
    // The prefix becomes the page name, and the resort name is its single extra value.
    omniture.trackPage(mOmniturePrefix, new String[] {resortName});
  }
}
