package inapp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Inventory of the Google Play In-app Billing v3 sample helper: the owned purchases
 * and the item details, by SKU.
 */
public class Inventory {
  final Map<String, Purchase> purchases = new HashMap<>();
  final Map<String, SkuDetails> skuDetails = new HashMap<>();

  public Purchase getPurchase(String sku) {
    return purchases.get(sku);
  }

  public SkuDetails getSkuDetails(String sku) {
    return skuDetails.get(sku);
  }
}
