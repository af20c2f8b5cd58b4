/*
 * Wraps one content string; the only constructor requires it.
 */
package tv.shou.android.api.model;

public class Content {
    public String content;

    public Content(String content) {
        this.content = content;
    }
}
