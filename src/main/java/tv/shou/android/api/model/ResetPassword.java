/*
 * Pairs a reset token with a new password; the constructor takes the token first.
 */
package tv.shou.android.api.model;

public class ResetPassword {
  public String password;
  public String reset_password_token;

  public ResetPassword(String token, String password) {
    this.reset_password_token = token;
    this.password = password;
  }
}
