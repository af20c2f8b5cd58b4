/*
 * Describes a discovered streaming target (name, id, host, port, type and flags) that can be
 * passed between Android components as a Parcelable and can check in the background whether its
 * host answers. Instances come from an mDNS service record or from the constructors. Identity for
 * equals and hashCode rests on the id alone. probeHost runs an HTTP check off the main thread and
 * reports its start and result through ProbeCallback, whose methods AsyncTask calls on the main
 * thread.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import mdns.discovery.ServiceRecord;

import io.vec.util.WebRequest;
import io.vec.util.Logger;

import java.util.Locale;

public class AirDevice implements Parcelable {

    private int type;
    private String name;
    private String id;
    private String host;
    private int port;
    private int flags;

    
    public interface ProbeCallback {
        void onProbeStart();
        void onProbeResult(boolean success, String host);
    }
    
    /**
     * Only the first host address of the record is kept. The id is the record key prefixed with
     * "airplay:", so it cannot match a "browser:" id, and type and flags are both set to 2.
     */
    public static AirDevice fromAirPlayDevice(ServiceRecord device) {
        return new AirDevice(
                device.getName(), 
                "airplay:" + device.getKey(), 
                device.getHostAddresses()[0], 
                device.getPort(), 
                2,
                2);
    }

    /**
     * Flags default to 2 here.
     */
    public AirDevice(String name, String id, String host, int port, int type) {
        this(name, id, host, port, type, 2);
        Logger.log("AirDevice", toString());
    }

    public AirDevice(String name, String id, String host, int port, int type, int flags) {
        this.name = name;
        this.id = id;
        this.host = host;
        this.port = port;
        this.type = type;
        this.flags = flags;
        Logger.log("AirDevice", toString());
    }

    public int getType() {
        return type;
    }
    
    public String getName() {
        return name;
    }
    
    public String getId() {
        return id;
    }
    
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    /**
     * Sends a request to port 7100 of the host, not to the stored port, with a three-second
     * timeout. Success needs status 200 and a non-empty body, and any exception counts as failure.
     * The callback gets the stored host either way.
     */
    public void probeHost(final Context context, final ProbeCallback callback) {

        AsyncTask<Void, Void, Boolean> probeTask =  new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                callback.onProbeStart();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;

                try {
                    String url = "http://" + host + ":7100/stream.xml";

                    WebRequest http = WebRequest.create((CharSequence) url).timeout(3000);
                    http.header("X-Apple-Protocolversion", 1);
                    http.header("User-Agent", "AirPlay/190.9");
                    http.header("Content-Length", 0);
                    
                    int responseCode = http.code();
                    String responseBody = http.body();

                    Logger.logf("AirDevice", "HTTP_CODE: %d\n%s", responseCode, responseBody);

                    result = responseCode == 200 && responseBody != null && responseBody.length() > 0;

                } catch (Exception e) {

                    e.printStackTrace();
                }

                return result;
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                callback.onProbeResult(result, host);
            }
        };

        probeTask.execute();
    }

    public String toString() {
        return String.format(Locale.US, "AirDevice(name: %s, host: %s, port: %d)", getName(), getHost(), getPort());
    }

    /**
     * Two devices are equal when their ids match, so a device rediscovered with a new host or port
     * still equals the old one. hashCode below uses the same id to stay consistent with this.
     */
    public boolean equals(Object o) {
        
        if (o != null) {
            AirDevice device = (AirDevice) o;
            return device.getId().equals(this.id);
        }

        return super.equals(o);
    }

    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the read order in the private Parcel constructor, or fields are
     * restored into the wrong members.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(type);
        dest.writeInt(this.flags);
    }

    public static final Parcelable.Creator<AirDevice> CREATOR = new Creator<AirDevice>() {
        public AirDevice createFromParcel(Parcel source) {
            return new AirDevice(source);
        }

        public AirDevice[] newArray(int size) {
            return new AirDevice[size];
        }
    };

    /**
     * Reads back in the order writeToParcel wrote. Unlike the public constructors, it does not
     * log.
     */
    private AirDevice(Parcel in) {
        name = in.readString();
        id = in.readString();
        host = in.readString();
        port = in.readInt();
        type = in.readInt();
        flags = in.readInt();
    }

}
