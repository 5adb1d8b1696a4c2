/*
 * Holds the product ID, type, price, title and description parsed from a JSON string at
 * construction, along with the given sku and the raw JSON. A string that is not a JSON object
 * makes the constructor throw JSONException, while missing keys become empty strings through
 * optString.
 */
package jp.co.soltavex.gangroad.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject obj = new JSONObject(this.json);
        this.productId = obj.optString("productId");
        this.type = obj.optString("type");
        this.price = obj.optString("price");
        this.title = obj.optString("title");
        this.description = obj.optString("description");
    }

    public String getProductId() {
        return productId;
    }


    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
