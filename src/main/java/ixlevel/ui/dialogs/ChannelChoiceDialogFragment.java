/*
 * Lets the user pick the recording channel count from a single-choice list. showChannelDialog puts
 * the title, the channel display array and the current choice into the fragment arguments and
 * shows the dialog once. A pick stores the count and logs it, and a cancel only logs.
 */
package ixlevel.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ixlevel.analytics.firebase.DialogEvents;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.ui.dialogs.SingleChoiceDialogFragment;

public final class ChannelChoiceDialogFragment extends SingleChoiceDialogFragment {
    private static final String TAG = "ChannelChoiceDialogFragment";

    public static void showChannelDialog(@NonNull FragmentActivity activity,
                                         @NonNull @StringRes int titleRes,
                                         int arrayChoice) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A fragment with this tag means the dialog is already up, so a second copy is not stacked
        // on top.
        Fragment f = fragmentManager.findFragmentByTag(TAG);
        if (f != null) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("array_res", R.array.recording_channel_display_array);
        args.putInt("array_choice", arrayChoice);
        ChannelChoiceDialogFragment dialog = new ChannelChoiceDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogEvents.logCancel(getContext(), "channel_dialog_selection");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative values are dialog button ids, not list rows, so they are ignored.
        if (which < 0) return;
        // Rows are zero-based and channel counts one-based, so row 0 stores 1 channel and row 1
        // stores 2.
        P.setRecordingNumberOfChannels(getContext(), which + 1);
        DialogEvents.logSelection(getContext(), "channel_dialog_selection", which);
        // The dialog closes right after a row is picked, with no confirm button.
        ChannelChoiceDialogFragment.this.dismiss();
    }
}
