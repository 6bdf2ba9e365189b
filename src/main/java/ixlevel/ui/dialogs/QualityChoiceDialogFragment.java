/*
 * Lets the user pick the recording format and quality from a single-choice list, in the same way
 * as the channel dialog. showFormatDialog puts the title, the quality display array and the
 * current choice into the fragment arguments. A pick logs the row and stores it, and a cancel only
 * logs.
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

public final class QualityChoiceDialogFragment extends SingleChoiceDialogFragment {
    private static final String TAG = "QualityChoiceDialogFragment";

    public static void showFormatDialog(@NonNull FragmentActivity activity,
                                        @StringRes int titleRes,
                                        int arrayChoice) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // An existing fragment with this tag means the dialog is already showing, so nothing else
        // is added.
        Fragment f = fragmentManager.findFragmentByTag(TAG);
        if (f != null) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("array_res", R.array.recording_quality_display_array);
        args.putInt("array_choice", arrayChoice);
        QualityChoiceDialogFragment dialog = new QualityChoiceDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogEvents.logCancel(getContext(), "quality_dialog_selection");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative values are dialog button ids rather than rows and are skipped.
        if (which < 0) return;
        DialogEvents.logSelection(getContext(), "quality_dialog_selection", which);
        // The zero-based row index is stored unchanged, unlike the channel dialog, which adds one.
        P.setRecordingFormatAndQuality(getContext(), which);
        QualityChoiceDialogFragment.this.dismiss();
    }
}
