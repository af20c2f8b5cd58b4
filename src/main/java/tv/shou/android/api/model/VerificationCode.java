/*
 * Wraps a single code string; the no-argument constructor leaves it null.
 */
package tv.shou.android.api.model;

public class VerificationCode {

    public String code;

    public VerificationCode(String code) {
        this.code = code;
    }

    public VerificationCode() {
    }
}
