package com.mellavia.shop.model;

/**
 * A product installed on the device: its id and the category whose folder holds it.
 */
public class DownloadedProduct {

	public String productId;
	public String category;

	public DownloadedProduct(String productId, String category) {
		this.productId = productId;
		this.category = category;
	}

	/**
	 * Only productId has a getter; category is read through the field.
	 */
	public String getProductId() {
		return productId;
	}
}
