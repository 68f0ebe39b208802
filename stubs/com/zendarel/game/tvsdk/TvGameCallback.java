/*
 * Stand-in for the TV channel SDK (not served): the callback of TvGameManager.init.
 */
package com.zendarel.game.tvsdk;

public interface TvGameCallback {

    void onResult(int statusCode, String des);
}
