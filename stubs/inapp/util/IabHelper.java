package inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for IabHelper of the Google Play In-app Billing v3 sample helper (package inapp.util).
 * No Play billing service is here: set-up succeeds, the inventory holds no purchase and each
 * item's price, and a purchase ends unpaid. Only a test's own call to markOwned marks an item
 * owned. Listeners are called on the main thread, after the call returns, as the real helper does.
 */
public class IabHelper {
  private static final int RESPONSE_OK = 0;
  private static final int RESPONSE_USER_CANCELED = 1;
  private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
  private static final String PRICE = "$1.99";

  private static final Set<String> ownedSkus = new HashSet<>();

  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean disposed;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public IabHelper(Context context, String base64PublicKey) {
  }

  /** For tests only: the store then reports the item as bought. */
  public static void markOwned(String sku) {
    ownedSkus.add(sku);
  }

  public void enableDebugLogging(boolean enable) {
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    handler.post(new Runnable() {
      @Override public void run() {
        listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
      }
    });
  }

  public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
      final QueryInventoryFinishedListener listener) {
    final Inventory inventory = new Inventory();
    for (String sku : moreSkus) {
      if (ownedSkus.contains(sku)) {
        inventory.purchases.put(sku, new Purchase(sku, ""));
      }
      if (querySkuDetails) {
        inventory.skuDetails.put(sku, new SkuDetails(PRICE));
      }
    }
    handler.post(new Runnable() {
      @Override public void run() {
        listener.onQueryInventoryFinished(
            new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
      }
    });
  }

  /** No purchase screen is here; the flow ends unpaid, or as already owned after markOwned. */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
      final OnIabPurchaseFinishedListener listener, String extraData) {
    final IabResult result = ownedSkus.contains(sku)
        ? new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned.")
        : new IabResult(RESPONSE_USER_CANCELED, "Purchase not completed.");
    handler.post(new Runnable() {
      @Override public void run() {
        listener.onIabPurchaseFinished(result, null);
      }
    });
  }

  /** The stand-in starts no activity, so no result is its own. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }
}
