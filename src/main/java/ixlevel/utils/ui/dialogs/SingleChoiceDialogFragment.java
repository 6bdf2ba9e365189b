package ixlevel.utils.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A list with one row checked. The arguments give the title ("title", string resource), the rows
 * ("array_res", array resource) and the checked row ("array_choice"). Subclasses get the tapped
 * row index in onClick.
 */
public abstract class SingleChoiceDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    return new AlertDialog.Builder(getActivity())
            .setTitle(args.getInt("title"))
            .setSingleChoiceItems(args.getInt("array_res"), args.getInt("array_choice"), this)
            .create();
  }
}
