/*
 * Stand-in for the TV channel SDK (not served). There is no channel service on this machine, so
 * init answers with a status that says so.
 */
package com.zendarel.game.tvsdk;

import android.content.Context;

public class TvGameManager {

    public static final int STATUS_NO_SERVICE = -1;

    private static final TvGameManager sInstance = new TvGameManager();

    public static TvGameManager getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId, String appKey, int serverMode, String channelId,
                     String sourceId, String extra, TvGameCallback callback) {
        callback.onResult(STATUS_NO_SERVICE, "no channel service for " + context.getString(R.string.app_name));
    }
}
