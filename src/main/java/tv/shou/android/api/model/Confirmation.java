/*
 * Pairs an email with a code; the empty constructor leaves both null.
 */
package tv.shou.android.api.model;

public class Confirmation {
    public String email;
    public String code;

    public Confirmation(String email, String code) {
        this.email = email;
        this.code = code;
    }

    public Confirmation() {
    }
}
