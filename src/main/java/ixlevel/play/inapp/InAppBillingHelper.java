/*
 * Sells and checks one premium item through IabHelper, using a SKU read from a string resource,
 * and passes the results to registered listeners. getInstance builds one shared instance. When
 * that instance is disabled, each public instance method returns early or returns false, and no
 * context, SKU or listener set is kept. onMainActivityCreate has to run before startPurchase or
 * onActivityResult can act, because it creates the IabHelper and starts the asynchronous setup.
 * The setup callback queries the inventory, reports ownership through updatePremiumStatus and
 * stores the price through PlayP. Purchase results come back through onActivityResult, which hands
 * them to IabHelper and from there to purchaseFinishedListener.
 */
package ixlevel.play.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import inapp.util.IabHelper;
import inapp.util.IabResult;
import inapp.util.Inventory;
import inapp.util.Purchase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.play.PlayP;
import ixlevel.play.R;
import ixlevel.utils.log.L;
import ixlevel.utils.ui.ToastManager;

public class InAppBillingHelper {
  private IabHelper iabHelper;

  /**
   * Shared instance: only the arguments of the first getInstance call take effect, and later
   * arguments are ignored.
   */
  private static InAppBillingHelper inAppBillingHelper;
  private final boolean enable;
  private final String base64EncodedPublicKey;
  /**
   * Stays null when disabled, like skuPremium, because the constructor returns before setting
   * either one.
   */
  private Context appContext;
  private String skuPremium;
  /**
   * Null when disabled, which is why every method that touches it checks enable first. As a
   * HashSet, it notifies a listener added twice only once.
   */
  private final Set<InAppBillingHelper.Listener> listeners;
  /**
   * Request code given to launchPurchaseFlow; onActivityResult forwards codes to IabHelper, which
   * compares them against this value.
   */
  private static final int RC_REQUEST = 10001;
  private final FAnalytics fAnalytics;

  private InAppBillingHelper(final Context context, String base64EncodedPublicKey, boolean isEnabled,
                             FAnalytics fAnalytics) {
    enable = isEnabled;
    this.base64EncodedPublicKey = base64EncodedPublicKey;
    this.fAnalytics = fAnalytics;

    if (!enable) {
      listeners = null;
      return;
    }

    appContext = context;
    skuPremium = context.getString(R.string.in_app_sku);
    listeners = new HashSet<>();
  }

  public static InAppBillingHelper getInstance(Context context, String base64EncodedPublicKey,
                                               boolean isEnabled, FAnalytics fAnalytics) {
    // The class lock makes concurrent first calls create a single instance.
    synchronized (InAppBillingHelper.class) {
      if (inAppBillingHelper == null) {
        inAppBillingHelper = new InAppBillingHelper(context, base64EncodedPublicKey, isEnabled,
            fAnalytics);
      }
      return inAppBillingHelper;
    }
  }

  /**
   * Sends one analytics event named in_app_purchase_error, with the message under the "error" key.
   */
  private void logError(String s) {
    Bundle params = new Bundle(1);
    params.putString("error", s);
    fAnalytics.logEvent("in_app_purchase_error", params);
  }

  private IabHelper.QueryInventoryFinishedListener gotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          // The callback can arrive after onMainActivityDestory has disposed the helper, so it
          // stops here instead of using a disposed helper.
          if (iabHelper.isDisposed()) {
            logError("iabHelper is disposed at gotInventoryListener");
            return;
          }
          // Is it a failure?
          if (result.isFailure()) {
            L.e("Failed to query inventory: " + result);
            logError("Failed to query inventory: " + result);
            return;
          }

          // Status is true only when the inventory holds a purchase of the premium SKU and it
          // passes verification; otherwise listeners are told false.
          Purchase premiumPurchase = inventory.getPurchase(skuPremium);
          updatePremiumStatus(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
          // The price comes from the SKU details requested at setup and is saved through PlayP so
          // that maybeBlockByPurchase can show it later.
          PlayP.setPremiumPrice(appContext, inventory.getSkuDetails(skuPremium).getPrice());
        }
      };

  private void updatePremiumStatus(boolean purchaseStatus) {
    for (Listener listener : listeners) {
      listener.onPremiumStatusUpdated(purchaseStatus);
    }
  }

  /**
   * Returns true only when billing is enabled, isPremium is false and the activity is not
   * finishing; in that case it shows the premium dialog and the caller should block the action. A
   * finishing activity gets a toast and false, because a dialog cannot be shown on it.
   */
  public boolean maybeBlockByPurchase(@NonNull FragmentActivity activity,
                                      boolean isPremium) {
    if (!enable) {
      return false;
    }

    if (!isPremium) {
      if (activity.isFinishing()) {
        ToastManager.getInstance().showShortToast(appContext, R.string.dialog_premium_needed_message);
        fAnalytics.logEvent("premium_show_toast");
        return false;
      }
      PremiumDialogFragment.displayPremiumBenefits(activity,
          R.string.dialog_premium_needed,
          R.string.dialog_premium_needed_message,
          R.array.premium_benefits_titles, R.array.premium_benefits_details,
          PlayP.getPremiumPrice(appContext));
      fAnalytics.logEvent("dialog_premium_requested");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts every purchase; the developer payload is read but not checked.
   */
  private boolean verifyDeveloperPayload(Purchase p) {
    p.getDeveloperPayload();
    return true;
  }


  /**
   * Implemented by callers registered with addListener. onPurchaseStarted fires right after the
   * purchase flow launches, and onPremiumStatusUpdated fires after an inventory query or a
   * purchase result.
   */
  public interface Listener {
    void onPurchaseStarted();
    void onPremiumStatusUpdated(boolean status);
  }

  public void addListener(Listener listener) {
    if (!enable) {
      return;
    }

    listeners.add(listener);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!enable) {
      return false;
    }

    // Returns false before onMainActivityCreate has created the helper, or when IabHelper does not
    // take the result.
    return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
  }

  public void onMainActivityCreate() {
    if (!enable) {
      return;
    }

    iabHelper = new IabHelper(appContext, base64EncodedPublicKey);

    // Debug logging stays off.
    iabHelper.enableDebugLogging(false);

    // Kept in a field so the setup result stored inside it can be read later through
    // maybeShowInAppBillingSetUpError.
    setUpListener = new InAppBillingSetUpListener();
    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    iabHelper.startSetup(setUpListener);
  }

  public void onMainActivityDestory() {
    if (!enable) {
      return;
    }

    // The null check covers a destroy call that arrives without an earlier onMainActivityCreate.
    if (iabHelper != null) {
      iabHelper.dispose();
    }
  }

  public void removeListener(Listener listener) {
    if (!enable) {
      return;
    }

    listeners.remove(listener);
  }

  public void startPurchase(@NonNull Activity activity) {
    if (!enable) {
      return;
    }

    if (activity == null) {
      ToastManager.getInstance().showShortToast(appContext, R.string.error_in_app_purchase);
      logError(appContext.getString(R.string.error_in_app_purchase));
      return;
    }

    // Launches with an empty developer payload. Listeners are told the purchase started right
    // away, before any result comes back.
    iabHelper.launchPurchaseFlow(activity, skuPremium, RC_REQUEST,
        purchaseFinishedListener, "");

    for (Listener listener : listeners) {
      listener.onPurchaseStarted();
    }
  }

  // Callback for when a purchase is finished
  private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          L.d("Purchase finished: " + result + ", purchase: " + purchase);
          if (iabHelper.isDisposed()) {
            logError("iabHelper is disposed at purchaseFinishedListener");
            return;
          }
          // The message shown and logged is the result's own text, or a generic error string when
          // that text is empty.
          if (result.isFailure()) {
            String errorMessage = result.getMessage();
            if (TextUtils.isEmpty(errorMessage)) {
              ToastManager.getInstance().showShortToast(appContext, R.string.error_in_app_purchase);
              logError(appContext.getString(R.string.error_in_app_purchase));
            } else {
              ToastManager.getInstance().showLongToast(appContext, errorMessage);
              logError(errorMessage);
            }

            // Response 7: the item is already owned
            if (result.getResponse() == 7) {
              updatePremiumStatus(true);
            }
            return;
          }
          if (!verifyDeveloperPayload(purchase)) {
            L.e("Error purchasing. Authenticity verification failed.");
            logError("Error purchasing. Authenticity verification failed.");
            return;
          }

          // A successful purchase of any other SKU changes nothing.
          if (purchase.getSku().equals(skuPremium)) {
            updatePremiumStatus(true);
          }
        }
      };

  private InAppBillingSetUpListener setUpListener;

  /**
   * Receives the asynchronous setup outcome, keeps it for later display, and on success moves on
   * to the inventory query.
   */
  private class InAppBillingSetUpListener implements IabHelper.OnIabSetupFinishedListener {
    private IabResult result;

    /**
     * In case in app billing setup fails, show the error message
     */
    public void maybeShowInAppBillingSetUpError() {
      // Shows nothing before setup has finished, because result is still null until then.
      if (result != null && result.isFailure()) {
        ToastManager.getInstance().showLongToast(appContext, result.getMessage());
      }
    }

    public void onIabSetupFinished(IabResult result) {
      // Stored before the failure check so that a failed result is also available to
      // maybeShowInAppBillingSetUpError.
      this.result = result;
      if (!result.isSuccess()) {
        // Oh noes, there was a problem.
        L.e("In-app Billing setup failed: " + result.getMessage());
        logError("In-app Billing setup failed: " + result.getMessage());
        return;
      }

      if (iabHelper.isDisposed()) {
        logError("iabHelper disposed at InAppBillingSetUpListener");
        return;
      }

      // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we
      // own.
      L.d("In-app Billing is set up OK");
      // Passing true together with this one-item list asks for the premium SKU's details as well
      // as owned purchases; gotInventoryListener reads the price from those details.
      ArrayList<String> additionalSkuList = new ArrayList<String>(1);
      additionalSkuList.add(skuPremium);
      iabHelper.queryInventoryAsync(true, additionalSkuList,
          gotInventoryListener);
    }
  }
}
