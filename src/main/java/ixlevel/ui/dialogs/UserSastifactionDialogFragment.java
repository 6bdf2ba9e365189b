/*
 * Shows a two-button satisfaction prompt built on AlertDialogFragment and routes the answer. The
 * positive button opens the store page, and the negative one starts the feedback flow. Each click
 * is logged as a dialog event before leaving the dialog.
 */
package ixlevel.ui.dialogs;

import android.support.v4.app.FragmentActivity;

import ixlevel.analytics.firebase.DialogEvents;
import ixlevel.play.PlayStoreUtils;
import ixlevel.play.R;
import ixlevel.utils.Utils;
import ixlevel.utils.ui.dialogs.AlertDialogFragment;

/**
 * Implementation of the user satisfaction dialog.
 */
public final class UserSastifactionDialogFragment extends AlertDialogFragment {

    private static final String TAG_EXTRA = "user_satisfaction";

    /**
     * The app name is formatted into the message text. The button labels go to showDialog in
     * happy-then-unhappy order.
     */
    public static void askSatisfaction(FragmentActivity activity, String appName) {
        showDialog(activity.getString(R.string.dialog_satisfaction_title),
                activity.getString(R.string.dialog_satisfaction_message, appName),
                activity.getString(R.string.dialog_satisfaction_happy_button),
                activity.getString(R.string.dialog_satisfaction_unhappy_button),
                true, activity.getSupportFragmentManager(), TAG_EXTRA,
                new UserSastifactionDialogFragment());
    }

    @Override
    public void onNegativeButtonClicked() {
        // Logged before handing off, so the event is recorded even though the user leaves the
        // dialog.
        DialogEvents.logButtonClick(getContext(), "sf_dialog_negative");
        // with an unhappy user, send user direct to the feedback page.
        Utils.sendFeedback(getActivity());
    }

    @Override
    public void onPositiveButtonClicked() {
        DialogEvents.logButtonClick(getContext(), "sf_dialog_positive");
        PlayStoreUtils.gotoPlayPage(getActivity());
    }
}
