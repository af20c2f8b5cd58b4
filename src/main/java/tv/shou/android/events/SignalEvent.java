/*
 * Event with no fields, so only its type carries meaning.
 */
package tv.shou.android.events;

public class SignalEvent {
    public SignalEvent() {
    }
}
