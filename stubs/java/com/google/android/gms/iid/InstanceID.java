// Stand-in for Google Play Services' InstanceID (play-services-gcm is not served here). GCM is a
// push service that is not rebuilt: this hands out a token of its own, one per app and sender.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(Context context) {
        id = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        // Unlike Play Services, there is no server call: the token is a fixed, name-based UUID.
        return UUID.nameUUIDFromBytes((id + ":" + authorizedEntity + ":" + scope).getBytes()).toString();
    }
}
