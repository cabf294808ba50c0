/*
 * Lists the current user's friends in the order given by UserFriend.ORDER_RANK, and each row shows
 * an avatar, a user name and a rank number. updateFriends loads the list on a plain background
 * thread and posts it back through a Handler to the inner adapter, which replaces its contents.
 * Tapping a row opens that friend's profile with the analytics prefix, except when the row is the
 * current user.
 */
package com.obrenix.epicmix.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserFriend;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.List;

public class FriendRankFragment extends Fragment {

  private ListView mFriendsList;
  private FriendAdapter mAdapter;
  /**
   * Empty until setOmniturePrefix is called; it is passed along to the profile screens this list
   * opens.
   */
  private String mOmniturePrefix = "";

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.friends_rank, container, false);

    mFriendsList = (ListView) view.findViewById(R.id.friends_list);
    mAdapter = new FriendAdapter(getActivity());
    mFriendsList.setAdapter(mAdapter);
    mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        User user = ((UserFriend) mAdapter.getItem(position)).getFriend();
        // Comparing IDs with equals makes a tap on the user's own row do nothing, so only other
        // users' profiles open.
        User currentUser = ((BaseActivity) getActivity()).getEpicApplication().getCurrentUser();
        if (!user.getId().equals(currentUser.getId())) {
          Intent intent = new Intent(getActivity(), UserProfileActivity.class);
          intent.putExtra(UserProfileActivity.INTENT_KEY_USER_ID, user.getId());
          intent.putExtra(OmnitureReporting.EXTRA_PREFIX, mOmniturePrefix);
          startActivity(intent);
        }
      }
    });

    // The first load starts as soon as the list and adapter exist, so results have somewhere to
    // go.
    updateFriends();

    return view;
  }

  public void updateFriends() {
    // Created on the thread that calls updateFriends, which is the UI thread when called from
    // onCreateView, so posted work runs back on that thread.
    final Handler handler = new Handler();
    // Taken here, as the worker may run after the fragment was detached.
    final Context context = getActivity().getApplicationContext();
    new Thread() {
      @Override
      public void run() {
        User user = ((EpicApplication) context).getCurrentUser();
        // With no current user nothing is posted, and the list keeps whatever it already shows.
        if (user != null) {
          final List<UserFriend> friends = UserFriend.getByUser(context, user, true, UserFriend.ORDER_RANK, true);
          // Update the adapter on the UI thread
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Runs on the Handler's thread, so the adapter is only changed there and not from
              // the worker.
              mAdapter.setFriends(friends);
              mAdapter.notifyDataSetChanged();
            }
          });
        }
      }
    }.start();
  }

  private static class FriendAdapter extends ArrayAdapter<UserFriend> {
    public FriendAdapter(Context context) {
      super(context, 0);
    }

    /**
     * Clears first so each call replaces the rows instead of appending to them; a null list leaves
     * the adapter empty.
     */
    public void setFriends(List<UserFriend> friends) {
      clear();
      if (friends != null) {
        for (UserFriend friend : friends) {
          add(friend);
        }
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Context context = getContext();
      FriendViewHolder holder;

      // A new row is inflated once and its child views are cached in a holder kept in the tag, so
      // recycled rows skip the findViewById lookups.
      if (convertView == null) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.friend_rank_list_item, parent, false);

        holder = new FriendViewHolder();
        holder.wrapper = convertView;
        holder.avatar = (WebImageView) convertView.findViewById(R.id.user_avatar_image);
        holder.name = (TextView) convertView.findViewById(R.id.user_name);
        holder.rank = (TextView) convertView.findViewById(R.id.user_rank);

        convertView.setTag(holder);
      } else {
        holder = (FriendViewHolder) convertView.getTag();
      }

      // Both branches set a background because a recycled row keeps its previous one: rows 0, 2
      // and 4 are white, while rows 1, 3 and 5 use the alternate drawable.
      if ((position % 2) == 0) {
        holder.wrapper.setBackgroundColor(Color.WHITE);
      } else {
        holder.wrapper.setBackgroundResource(R.drawable.list_item_alt_background);
      }

      UserFriend uf = getItem(position);
      User friend = uf.getFriend();
      holder.avatar.setImageWithURL(context, friend.getAvatarUrl());
      holder.name.setText(friend.getUserName());
      // The numeric rank is turned into text, so a rank of 3 shows as "3".
      holder.rank.setText(Integer.toString(uf.getRank()));

      return convertView;
    }

    private static class FriendViewHolder {
      public View wrapper;
      public WebImageView avatar;
      public TextView name;
      public TextView rank;
    }
  }

  public void setOmniturePrefix(String value){
    this.mOmniturePrefix = value;
  }
}
