/*
 * Builds an alert dialog from strings kept in the fragment's arguments. showDialog fills the
 * arguments into an instance the caller passes in, usually a subclass, and shows it.
 * onCreateDialog reads the strings back and sends each button to its overridable hook; the hooks
 * do nothing by default. Because everything is read from the arguments, a fragment recreated by
 * the fragment manager builds the same dialog.
 */
package ixlevel.utils.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * A message with a positive and a negative button. Subclasses act on the buttons.
 */
public class AlertDialogFragment extends DialogFragment {
  private static final String ARG_TITLE = "title";
  private static final String ARG_MESSAGE = "message";
  private static final String ARG_POSITIVE = "positive";
  private static final String ARG_NEGATIVE = "negative";

  public static void showDialog(String title, String message, String positiveText,
                                String negativeText, boolean cancelable,
                                FragmentManager fragmentManager, String tag,
                                AlertDialogFragment instance) {
    final Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_MESSAGE, message);
    args.putString(ARG_POSITIVE, positiveText);
    args.putString(ARG_NEGATIVE, negativeText);
    // The strings go into the arguments rather than fields, since the fragment manager recreates
    // fragments with the no-argument constructor and only the arguments bundle carries over.
    instance.setArguments(args);
    // When cancelable, back or a tap outside closes the dialog without calling either hook.
    instance.setCancelable(cancelable);
    instance.show(fragmentManager, tag);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    return new AlertDialog.Builder(getActivity())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onPositiveButtonClicked();
              }
            })
            .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onNegativeButtonClicked();
              }
            })
            .create();
  }

  /**
   * AlertDialog closes the dialog itself after this hook returns, so an override does not need to
   * dismiss it.
   */
  public void onPositiveButtonClicked() {
  }

  public void onNegativeButtonClicked() {
  }
}
