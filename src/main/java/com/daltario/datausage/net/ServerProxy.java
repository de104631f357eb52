/*
 * Gives the app a small entry point to its server: parameters are fetched with a GET and day data
 * is uploaded as a gzip-compressed CSV POST, both handed to HttpUtil.
 */
package com.daltario.datausage.net;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.net.NetInterfaces;

public class ServerProxy {

	private static final String TAG = "3gw.ServerProxy";

	private Context context;

	public ServerProxy(Context context) {
		this.context = context;
	}

	public boolean isServerReachable(boolean firstTry) {
		// Reachability is judged only by device Internet connectivity; the server itself is not
		// contacted.
		return NetInterfaces.isConnectedToInternet(context);
	}


	public void getParamsAsJson(String url, HttpUtil.ResultListener listener) {
		HttpUtil.get(url, listener);
	}
	
	public void postDayDataAsCsv(String url, String content, HttpUtil.ResultListener listener) {
		// Compress contents
		HttpUtil.post(url, content, HttpUtil.DataFormat.CSV, true, listener);
	}

}
