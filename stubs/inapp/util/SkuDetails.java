package inapp.util;

/**
 * Stand-in for SkuDetails of the Google Play In-app Billing v3 sample helper: an item's price.
 */
public class SkuDetails {
  private final String price;

  SkuDetails(String price) {
    this.price = price;
  }

  public String getPrice() {
    return price;
  }
}
