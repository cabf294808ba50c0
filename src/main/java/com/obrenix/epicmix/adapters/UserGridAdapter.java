/*
 * Backs a grid of users, each cell inflated from a layout with an avatar image and the user's
 * name. A holder stored in the cell's tag keeps both views, so recycled cells skip the lookups.
 * setUsers swaps the contents, and avatars always load, with no download switch.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.User;

import java.util.List;

public class UserGridAdapter extends ArrayAdapter<User> {
    public UserGridAdapter(Context context, int textViewResourceId) {
        // getView here inflates its own layout instead of the given resource.
        super(context, textViewResourceId);
    }

    public void setUsers(List<User> users) {
        // Clears first so the new users replace the old ones; null leaves the grid empty.
        this.clear();
        if (users != null) {
            for (User user : users) {
                this.add(user);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = this.getContext();
        FriendViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.friend_grid_item, parent, false);

            WebImageView avatarImage = (WebImageView) convertView.findViewById(R.id.user_avatar_image);

            TextView userName = (TextView) convertView.findViewById(R.id.user_name);
            holder = new FriendViewHolder();
            holder.avatar = avatarImage;
            holder.name = userName;

            // The holder is stored once per cell view and fetched again on every later bind.
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        User user = this.getItem(position);

        // Every bind sets a URL, so a recycled cell swaps the previous user's avatar for this one.
        holder.avatar.setImageWithURL(context, user.getAvatarUrl());
        holder.name.setText(user.getUserName());

        return convertView;
    }

    private static class FriendViewHolder {
        public WebImageView avatar;
        public TextView name;
    }
}
