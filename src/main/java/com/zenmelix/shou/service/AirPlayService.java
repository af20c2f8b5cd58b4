/*
 * Bound Android service that discovers devices and runs a local HTTP server on port 6777, doing
 * that work on one background HandlerThread. Lifecycle callbacks only post message codes, and
 * dispatchMessage acts on them on the worker thread: 0 starts both, 2 restarts scanning, 3 and 4
 * start and stop the server, and 1 tears everything down. Scanner events pass through
 * forwardingListener to whichever DeviceListener a bound client has set.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zenmelix.shou.service.DeviceScanner.DeviceListener;

import io.vec.ngl.HTTPD;
import io.vec.util.WeakHandler;
import io.vec.util.Logger;

public class AirPlayService extends Service {

    /**
     * Both are set in onCreate before any message is posted; volatile makes them visible to
     * threads other than the one that created them.
     */
    private volatile Looper workerLooper;
    private volatile AirPlayHandler handler;

	private DeviceScanner deviceScanner;
    private DeviceListener deviceListener;


	private HTTPD streamServer;

    private final IBinder binder = new AirPlayBinder();

    public class AirPlayBinder extends Binder {

        public AirPlayService getService() {
            return AirPlayService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        Logger.logf("AirPlayService", "onBind(%s)", intent);
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        Logger.logf("AirPlayService", "onCreate()");

        HandlerThread thread = new HandlerThread("AirPlayServiceThread", Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();
        workerLooper = thread.getLooper();
        handler = new AirPlayHandler(this, workerLooper);

        // Startup work is posted as message 0, so it runs on the worker thread rather than on the
        // caller's thread.
        handler.sendMessage(handler.obtainMessage(0));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // A START_STICKY restart can deliver a null intent, so the scanner is restarted only for
        // an intent that carries an explicit "refresh" extra.
        if (intent != null && intent.getBooleanExtra("refresh", false)) {
        	handler.sendMessage(handler.obtainMessage(2));
        } 	
    	
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        Logger.logf("AirPlayService", "onDestroy()");
        handler.sendMessage(handler.obtainMessage(1));
        // Cleared so that scanner events still arriving before teardown finishes reach no client.
        deviceListener = null;
    }
    
    private static final class AirPlayHandler extends WeakHandler<AirPlayService> {
    	
        public AirPlayHandler(AirPlayService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message message) {

            // The message is dropped once getOwner returns null.
            AirPlayService owner = getOwner();
            if (owner != null) 
            {
            	owner.dispatchMessage(message);
            }
        }

    }
    
    /**
     * Runs on the worker looper and is synchronized, so the scanner and server fields change under
     * one lock.
     */
    private synchronized void dispatchMessage(Message message){
    	
        Logger.logf("AirPlayService", "handleMessage(%d)", message.what);
    	
        switch (message.what) 
        {
            // restart device scanning
            case 2:  
            {
            	// stop current scanner if any
            	if (deviceScanner != null)
            	{
            		deviceScanner.stop();
            	}
            	
            	// The old scanner is stopped first, so two scanners never run at once.
            	deviceScanner = new DeviceScanner(AirPlayService.this, forwardingListener);
            	deviceScanner.start();
            	
            	break;
            }
            
            // start the HTTP server and device scanning
	        case 0:  
	        {
	        	// Queued rather than done here, so the scanner below starts first and the server
	        	// starts on the next message.
	        	handler.sendEmptyMessage(3);
	        	
	        	if (deviceScanner == null)
	        	{
	        		deviceScanner = new DeviceScanner(AirPlayService.this, forwardingListener);
	        		deviceScanner.start();
	        	}
	            
	        	break;
	        }
	        
	        // start the HTTP server
	        case 3:
	        {	        	
	        	if (streamServer == null)
	        	{
	        		// 6777 is the same port that BrowserDevice advertises.
	        		streamServer = new HTTPD(ScreenWorkerService.httpdPath, 6777);
	        		streamServer.start();
	        	}        	
	        	
	        	break;
	        }
	        
	        // stop the HTTP server
	        case 4:
            {            	
	        	if (streamServer != null)
	        	{
	        		streamServer.stop();
	        		streamServer = null;
	        	}
	        	
            	break;
            }
	            
            // stop the HTTP server and device scanning
            case 1: 
            {
            	// Queued, so the scanner stops first and the server stops afterwards. The thread then
            	// ends, once the server's stop has run.
            	handler.sendEmptyMessage(4);
            	workerLooper.quitSafely();
            	
            	if (deviceScanner != null)
            	{
	 		       deviceScanner.stop();
	 		       deviceScanner = null;
            	}
		        
		        break;
            }
        }
    }

    /**
     * Every scanner gets this one fixed listener, so clients can swap or clear deviceListener
     * through setDeviceListener without restarting the scan.
     */
    private DeviceListener forwardingListener = new DeviceListener() {

        @Override
        public void onDeviceAdded(AirDevice device) {
            Logger.logf("AirPlayService", "onDeviceAdded(%s)", device);
            
            if (deviceListener != null) {
                deviceListener.onDeviceAdded(device);
            }
        }

        @Override
        public void onDeviceRemoved(AirDevice device) {
            Logger.logf("AirPlayService", "onDeviceRemoved(%s)", device);

            if (deviceListener != null) {
                deviceListener.onDeviceRemoved(device);
            }
        }
    };
    
    /**
     * @param deviceListener - set null for release
     */
    public void setDeviceListener(DeviceListener deviceListener) {
		this.deviceListener = deviceListener;
    }

}
