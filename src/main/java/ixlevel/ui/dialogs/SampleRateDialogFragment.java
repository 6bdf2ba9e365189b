package ixlevel.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ixlevel.analytics.firebase.DialogEvents;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.ui.dialogs.SingleChoiceDialogFragment;

/**
 * Single choice selection dialog for the user to choose the wave recording sample rate. This is
 * recording only setting.
 */
public final class SampleRateDialogFragment extends SingleChoiceDialogFragment {

    private static final String TAG = "SampleRateDialogFragment";

    public static void showSampleRateDialog(@NonNull FragmentActivity activity,
            @StringRes int title, int sampleRate) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        // setups the title.
        args.putInt("title", title);
        // hard coded for sample rate.
        args.putInt("array_res", R.array.wave_sample_rate_display_array);
        // The choice of sample rate is persistent in an array and selected by specifying a correct
        // index.
        int[] sampleRateValues = activity.getResources().getIntArray(R.array.wave_sample_rate_array);
        // An unmatched sampleRate leaves the choice at 0, so the first entry is preselected.
        int choice = 0;
        for (int i = 0; i < sampleRateValues.length; i++) {
            if (sampleRateValues[i] == sampleRate) {
                choice = i;
                break;
            }
        }
        args.putInt("array_choice", choice);

        SampleRateDialogFragment dialogFragment = new SampleRateDialogFragment();
        dialogFragment.setArguments(args);

        dialogFragment.show(fragmentManager, TAG);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // to be noted this "which" index passed in are real indexes. Negative values are the
        // dialog buttons.
        if (which < 0) {
            // these are still within the dialog. Don't consider as a selection;
            return;
        }
        // which indexes the display array, so this array must have the same order and length as
        // wave_sample_rate_display_array.
        final int[] values = getContext().getResources().getIntArray(R.array
                .wave_sample_rate_entry_array);
        // The value is stored before dismissing, so the setting is kept even though the dialog
        // closes right away.
        P.setRecordingSampleRate(getContext(), values[which]);
        DialogEvents.logSelection(getContext(), "sample_rate_dialog_selection", which);

        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The cancel is logged under the same event name as a selection, which keeps the two
        // comparable.
        DialogEvents.logCancel(getContext(), "sample_rate_dialog_selection");
    }
}
