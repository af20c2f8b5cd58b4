/*
 * Event carrying an integer code plus, depending on the constructor, a start and end time, an
 * OkHttp Response or an IOException. Fields the chosen constructor does not set stay 0 or null, so
 * readers must check which ones are present.
 */
package tv.shou.android.events;

import okhttp3.Response;

import java.io.IOException;

public class ResponseEvent {
    public int code;
    public long startTime, endTime;
    public Response response;
    public IOException error;

    public ResponseEvent(int code, long startTime, long endTime) {
        this.code = code;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public ResponseEvent(int code) {
        this.code = code;
    }

    public ResponseEvent(int code, IOException error) {
        this.code = code;
        this.error = error;
    }

    public ResponseEvent(int code, Response response) {
        this.code = code;
        this.response = response;
    }
}
