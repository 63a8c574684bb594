package com.htc.accessory.fetch.utils;

import android.os.Bundle;

/**
 * connect() in LocationClientCompat passes a null Bundle to onConnected.
 */
public interface ConnectionCallbacks {

    /**
     * Called when the client is connected.
     */
    void onConnected(Bundle connectionHint);

    /**
     * Called when the client is disconnected.
     */
    void onDisconnected();

}
