/*
 * Reports on the device's active network through ConnectivityManager, after first checking that
 * the app holds ACCESS_NETWORK_STATE. Both public queries go through getActiveNetworkInfo, so a
 * missing permission gives the same answer as having no network.
 */
package com.bradavan.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {

	private static boolean isConnectivityPermitted(Context context) {
		PackageManager pm = context.getPackageManager();
		int permission = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName());
		return (permission == PackageManager.PERMISSION_GRANTED);
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {

		// Check for required permissions
		if (!isConnectivityPermitted(context)) {
			// Without the permission the result is null, the same as when no network is active.
			return null;
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	// method to check if internet connection available
	public static boolean isInternetAvailable(Context context) {

		NetworkInfo networkInfo = getActiveNetworkInfo(context);

		// A network that is still connecting also counts as available.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
			return true;
		else
			return false;
	}

	// returns connection type or -1 in case of no connection
	public static int getConnectionType(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		// -1 covers both no network and no permission; otherwise the value is a
		// ConnectivityManager type constant.
		return (networkInfo != null)?networkInfo.getType():-1;
	}
}
