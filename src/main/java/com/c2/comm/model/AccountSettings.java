package com.c2.comm.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.c2.comm.Comm;
import com.c2.comm.http.Http;
import com.c2.comm.requests.cloud.GetUserInfoRequest;
import com.c2.comm.responses.Response;

/**
 * Settings of the cloud account, from its user data (/api/userdata), kept on the phone between
 * runs. permissions is a bit set of what the account may do.
 */
public class AccountSettings {
    private static final String PREFS = "ACCOUNT_SETTINGS";
    private static final String KEY_PERMISSIONS = "permissions";

    private static AccountSettings _instance;

    public long permissions = 0;

    /**
     * The settings last stored; while logged in, the first call also asks the cloud for fresh
     * ones.
     */
    public static AccountSettings getInstance(Context context) {
        if (_instance == null) {
            _instance = new AccountSettings();
            _instance.permissions = prefs(context).getLong(KEY_PERMISSIONS, 0L);
            if (Http.loggedIn()) {
                _instance.refresh(context);
            }
        }
        return _instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void refresh(Context context) {
        Comm.sendRequest(context, new GetUserInfoRequest(response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR && response.json != null) {
                permissions = response.json.optLong(KEY_PERMISSIONS, permissions);
                prefs(context).edit().putLong(KEY_PERMISSIONS, permissions).apply();
            }
        }));
    }

    public void clear(Context context) {
        permissions = 0;
        prefs(context).edit().clear().apply();
    }

    /**
     * Whether the account holds every bit of the permission.
     */
    public static boolean hasPermission(long permission) {
        return (getInstance(Comm.context()).permissions & permission) == permission;
    }
}
