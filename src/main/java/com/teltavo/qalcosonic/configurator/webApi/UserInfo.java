package com.teltavo.qalcosonic.configurator.webApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The user that the roles call returns: the name and the roles it holds.
 */
public class UserInfo {
    private String userName;
    public List<String> roles = new ArrayList<>();

    public String getUserName() {
        return userName;
    }
}
