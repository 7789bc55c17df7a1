package com.bradavan.ar.geo;

import android.content.Context;

/**
 * Helpers shared by the geo classes.
 */
class Commons {

    /**
     * The package name declared in the hosting app's manifest.
     */
    static String getAppManifestPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }
}
