/*
 * Describes sharing one cast: a category, a recipient list and the cast id. The no-arg constructor
 * leaves all three null.
 */
package com.zenmelix.shou.api.model;

import java.util.List;

public class ShareCast {
	public String category;
	public List<String> recipients;
	public String cast_id;

	public ShareCast(String category, List<String> recipients, String cast_id) {
		this.category = category;
		this.recipients = recipients;
		this.cast_id = cast_id;
	}

	public ShareCast() {
	}
}
