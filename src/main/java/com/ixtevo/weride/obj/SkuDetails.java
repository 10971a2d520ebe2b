package com.ixtevo.weride.obj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product offered by the store, read from the JSON the billing service returns for each product
 * (productId, price, title). The price is the store's formatted text, currency included.
 */
public class SkuDetails extends BaseObject {
	private String sku = "";
	private String price = "";
	private String title = "";
	
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		super();
		JSONObject o = new JSONObject(jsonSkuDetails);
		sku = o.optString("productId");
		price = o.optString("price");
		title = o.optString("title");
	}
	
	public String getSku() {
		return sku;
	}
	public String getPrice() {
		return price;
	}
	public String getTitle() {
		return title;
	}
}
