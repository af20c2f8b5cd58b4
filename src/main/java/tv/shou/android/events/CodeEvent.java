/*
 * Plain event object carrying a single mutable integer code.
 */
package tv.shou.android.events;

public class CodeEvent {
    public int code;
    public CodeEvent(int code) {
        this.code = code;
    }
}
