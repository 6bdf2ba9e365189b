/*
 * Shows a dialog asking the user to rate the app, with resource strings and the app name inserted
 * into the message. Both buttons log the click first. The positive button records that the user
 * was asked and opens the store page, and the negative button closes the host activity.
 */
package ixlevel.ui.dialogs;

import android.support.v4.app.FragmentActivity;

import ixlevel.analytics.firebase.DialogEvents;
import ixlevel.media.audiorecorder.P;
import ixlevel.play.PlayStoreUtils;
import ixlevel.play.R;
import ixlevel.utils.ui.dialogs.AlertDialogFragment;

public final class BegForRateDialogFragment extends AlertDialogFragment {
    /**
     * Fragment manager tag for the dialog.
     */
    private static final String TAG_EXTRA = "beg_for_rate";

    public static void begForRate(FragmentActivity activity, String appName) {
        AlertDialogFragment.showDialog(activity.getString(R.string.beg_rating_title),
                activity.getString(R.string.beg_rating_message, appName),
                activity.getString(R.string.beg_rating_yes_button),
                activity.getString(R.string.beg_rating_no_button),
                true,
                activity.getSupportFragmentManager(),
                TAG_EXTRA,
                new BegForRateDialogFragment());
    }

    @Override
    public void onNegativeButtonClicked() {
        DialogEvents.logButtonClick(getContext(), "rating_dialog_negative");
        // Declining finishes the whole host activity, not just the dialog.
        getActivity().finish();
    }

    @Override
    public void onPositiveButtonClicked() {
        DialogEvents.logButtonClick(getContext(), "rating_dialog_positive");
        // Only the positive answer records that the user was asked.
        P.setIfAskedForRate(getContext(), true);
        PlayStoreUtils.gotoPlayPage(getActivity());
    }
}
