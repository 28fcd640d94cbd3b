/*
 * Inflates the login layout and keeps its user name and password fields, whose current text the
 * two getters read at call time; onCreateView must have run before either getter is called, since
 * it is what sets the fields.
 */
package com.teltavo.qalcosonic.configurator;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * User name and password for MainActivity.login.
 */
public class LoginFragment extends Fragment {
    View myView;
    private EditText userName;
    private EditText password;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here: the fragment framework adds the returned view to the container
        // itself.
        myView = inflater.inflate(R.layout.fragment_login, container, false);
        userName = myView.findViewById(R.id.loginUserName);
        password = myView.findViewById(R.id.loginPassword);
        return myView;
    }

    /**
     * An empty field gives an empty string.
     */
    public String getUsername() {
        return userName.getText().toString();
    }

    public String getPsw() {
        return password.getText().toString();
    }
}
