/*
 * Pairs a new password with a reset password token, both given to the only constructor.
 */
package com.zenmelix.shou.api.model;

public class ResetPassword {

	public String password;
	public String reset_password_token;

	public ResetPassword(String password, String reset_password_token) {
		this.password = password;
		this.reset_password_token = reset_password_token;
	}
}
