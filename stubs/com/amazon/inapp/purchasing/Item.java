/* Stand-in for Amazon in-app purchasing (a billing service, not rebuilt): an item's price. */
package com.amazon.inapp.purchasing;

public class Item {
	private final String price;

	public Item(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
