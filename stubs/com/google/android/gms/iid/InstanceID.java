/*
 * Stand-in for Play services' Instance ID (not served here): an id made once per install and kept
 * in the app's preferences, and tokens derived from it for each sender and scope. No server is
 * asked, so the tokens reach no push service.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    public String getId() {
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = "token:" + authorizedEntity + ":" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID();
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        preferences.edit().remove("token:" + authorizedEntity + ":" + scope).apply();
    }
}
