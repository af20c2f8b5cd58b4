/*
 * A device entry for viewing through a web browser. All such entries share one fixed id, so equals
 * treats them as the same device. Its probe waits for the phone to get a network address instead
 * of contacting the host.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.os.AsyncTask;

import io.vec.util.NetworkUtil;

public class BrowserDevice extends AirDevice {

	public static BrowserDevice createBrowserDevice(String ssid, String endpoint)
	{
		// The endpoint becomes the name and the ssid becomes the host; port 6777 and type 1 are
		// fixed.
		return new BrowserDevice(endpoint, "browser:" + "__key__browser__shou__", ssid, 6777, 1);
	}	
	
	public BrowserDevice(String name, String id, String host, int port, int type) {
		super(name, id, host, port, type);
	}

	@Override
	public void probeHost(final Context context, final ProbeCallback callback) {
		
		AsyncTask<Void, Void, String> probeTask =  new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                callback.onProbeStart();
            }

            @Override
            protected String doInBackground(Void... params) 
            {
            	// wait up to five seconds for an address
            	for (int i=0;i<5 && NetworkUtil.getHostAddress(context) == null;i++)
            	{
            		try {
						Thread.sleep(1000);
            		} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}

            	// This may still be null after five tries about a second apart; onPostExecute then
            	// reports failure with a null host.
            	String ssid = NetworkUtil.getHostAddress(context);
            	
            	return ssid;
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onProbeResult(result != null ? true : false, result);
            }
        };

        probeTask.execute();		
	}
}
