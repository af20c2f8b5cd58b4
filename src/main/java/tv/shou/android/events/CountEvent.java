/*
 * Plain event object carrying a single mutable integer count.
 */
package tv.shou.android.events;

public class CountEvent {
    public int count;
    public CountEvent(int count) {
	this.count = count;
    }
}
