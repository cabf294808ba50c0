/*
 * Base class for the profile tab fragments: it holds the User passed to setUser, which subclasses
 * read through getUser and which is null until setUser is called.
 */
package com.obrenix.epicmix.users;

import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.data.User;

public class UserProfileFragment extends LoadDataFragment {

    private User mUser;

    public void setUser(User user) {
        mUser = user;
    }

    protected User getUser() {
        return mUser;
    }
}
