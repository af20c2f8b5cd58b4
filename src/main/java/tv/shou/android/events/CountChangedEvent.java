package tv.shou.android.events;

/**
 * Posted when one of a user's counts changes: type 1 is the user's following count, type 2 the
 * user's followers count; count is the new value.
 */
public class CountChangedEvent {
    public String userId;
    public int type;
    public int count;

    public CountChangedEvent(String userId, int type, int count) {
	this.userId = userId;
	this.type = type;
	this.count = count;
    }
}
