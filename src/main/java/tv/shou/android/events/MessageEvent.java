/*
 * Event that pairs an integer code and text with one Msg, a list of Msg, or neither, depending on
 * the constructor used; the message fields that constructor does not set stay null.
 */
package tv.shou.android.events;

import java.util.List;

import tv.shou.android.api.model.Msg;

public class MessageEvent {
    public int code;
    public String text;
    public Msg message;
    public List<Msg> messages;

    public MessageEvent(int code, String text) {
	this.code = code;
	this.text = text;
    }

    public MessageEvent(int code, String text, Msg message) {
	this.code = code;
	this.text = text;
	this.message = message;
    }

    public MessageEvent(int code, String text, List<Msg> messages) {
	this.code = code;
	this.text = text;
	this.messages = messages;
    }
}
