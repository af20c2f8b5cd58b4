/*
 * Wraps a single auth_token string; the no-argument constructor leaves it null.
 */
package tv.shou.android.api.model;

public class AuthToken {
    public String auth_token;

    public AuthToken(String auth_token) {
        this.auth_token = auth_token;
    }

    public AuthToken() {
    }
}
