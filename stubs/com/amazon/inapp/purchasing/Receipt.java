/* Stand-in for Amazon in-app purchasing (a billing service, not rebuilt): a bought SKU. */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;

	public Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
