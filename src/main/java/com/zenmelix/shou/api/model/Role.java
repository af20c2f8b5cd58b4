/*
 * Pairs a role string with an id, with two role names as constants.
 */
package com.zenmelix.shou.api.model;

/**
 * User {@link User#role} info.
 */
public class Role {

	/**
	 * Static fields are not part of an instance's serialized state, so transient here changes
	 * nothing.
	 */
	public static final transient String MODERATOR = "moderator";
	public static final transient String HATER = "hater";

	public String id;
	public String role;

	public Role(String role, String id) {
		this.role = role;
		this.id = id;
	}
}
