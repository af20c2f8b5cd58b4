/*
 * Event carrying an integer code and an untyped payload, which stays null when the one-argument
 * constructor is used.
 */
package tv.shou.android.events;

public class TaggedEvent {
    public int code;
    public Object payload;

    public TaggedEvent(int code) {
        this.code = code;
    }

    public TaggedEvent(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
