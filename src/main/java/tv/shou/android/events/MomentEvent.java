/*
 * Event carrying a Moment and an optional string key; the one-argument constructor leaves key
 * null.
 */
package tv.shou.android.events;

import tv.shou.android.api.model.Moment;

public class MomentEvent {

    public String key;
    public Moment moment;

    public MomentEvent(Moment moment) {
	this.moment = moment;
    }

    public MomentEvent(String key, Moment moment) {
	this.key = key;
	this.moment = moment;
    }
}
