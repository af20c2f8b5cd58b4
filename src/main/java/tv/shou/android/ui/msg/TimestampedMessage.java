/*
 * Pairs a message text with the wall-clock milliseconds at which the object was created.
 */
package tv.shou.android.ui.msg;

public class TimestampedMessage {

    public String text;
    public long timestamp;

    public TimestampedMessage(String message) {
        text = message;
        timestamp = System.currentTimeMillis();
    }
}
