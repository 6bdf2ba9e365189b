package inapp.util;

/**
 * Stand-in for Purchase of the Google Play In-app Billing v3 sample helper: an owned item.
 */
public class Purchase {
  private final String sku;
  private final String developerPayload;

  Purchase(String sku, String developerPayload) {
    this.sku = sku;
    this.developerPayload = developerPayload;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  @Override public String toString() {
    return "Purchase: " + sku;
  }
}
