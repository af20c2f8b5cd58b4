/*
 * Event pairing a Notification with a string tag, both set by its only constructor.
 */
package tv.shou.android.events;

import tv.shou.android.api.model.Notification;

public class NotificationEvent {
    public String tag;
    public Notification notification;

    public NotificationEvent(String tag, Notification notification) {
        this.tag = tag;
        this.notification = notification;
    }
}
