/*
 * Pairs a billing Purchase receipt with a platform string so both travel together.
 */
package com.zenmelix.shou.api.model;

import io.vec.util.billing.Purchase;

public class PurchaseWrapper {
	public Purchase receipt;
	public String platform;
}
