/*
 * Shows a user's name and comma-joined roles. setUserInfo must run before onCreateView, because
 * the texts are filled only while the view is inflated and a later call never updates them.
 */
package com.teltavo.qalcosonic.configurator;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavo.qalcosonic.configurator.webApi.UserInfo;

/**
 * Shows the logged-in user's name and roles.
 */
public class UserFragment extends Fragment {
    View myView;
    UserInfo userInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_user, container, false);
        // With no user set, the layout's own texts stay. Roles are joined with a comma and a
        // space, so the list APP_ADMIN, APP_USER shows as "APP_ADMIN, APP_USER".
        if (userInfo != null) {
            ((TextView) myView.findViewById(R.id.userNameText)).setText(userInfo.getUserName());
            ((TextView) myView.findViewById(R.id.userRolesText)).setText(TextUtils.join(", ", userInfo.roles));
        }
        return myView;
    }

    /**
     * Only stores the user; the view shows it when it is created.
     */
    public void setUserInfo(UserInfo user) {
        userInfo = user;
    }
}
