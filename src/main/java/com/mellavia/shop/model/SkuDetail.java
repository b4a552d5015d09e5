package com.mellavia.shop.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the billing service's getSkuDetails DETAILS_LIST: the sku and its display price.
 */
public class SkuDetail {

	public String sku;
	public String price;

	/**
	 * Throws JSONException when productId or price is absent.
	 */
	public SkuDetail(JSONObject object) throws JSONException {
		sku = object.getString("productId");
		price = object.getString("price");
	}
}
