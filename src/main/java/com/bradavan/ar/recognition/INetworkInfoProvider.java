package com.bradavan.ar.recognition;

import android.content.Context;

/**
 * Tells the library whether an internet connection is available; the app implements it.
 */
public interface INetworkInfoProvider {
    boolean isConnectionAvailable(Context context);
}
