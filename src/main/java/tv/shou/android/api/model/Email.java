/*
 * Wraps a single email address string in an object with one field.
 */
package tv.shou.android.api.model;

public class Email {
    public String email;

    public Email(String email) {
        this.email = email;
    }

    public Email() {

    }
}
