/*
 * Wraps AlertDialog.Builder in one-call confirm, yes/no, error and single-choice dialogs, each
 * built and shown at once with the listeners it is given. enterNameDialog builds a dialog around
 * an EditText and shows it. It then takes over the OK button's click so it can check the name
 * against the target folder. A bad name keeps the dialog open, and the outcome reaches the caller
 * through EnterFileNameCallback.
 */
package ixlevel.utils.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import ixlevel.utils.R;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.ui.EnterFileNameCallback;

public final class DialogUtils {

  private DialogUtils() {
  }

  /**
   * Either listener may be null; that button then only closes the dialog.
   */
  public static void askConfirm(Activity activity, String title, String message,
                                DialogInterface.OnClickListener yesListener,
                                DialogInterface.OnClickListener noListener) {
    new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, noListener)
            .show();
  }

  public static void askConfirm(Activity activity, @StringRes int title, @StringRes int message,
                                DialogInterface.OnClickListener yesListener) {
    // Passing null as the cancel listener makes Cancel simply close the dialog.
    askConfirm(activity, activity.getString(title), activity.getString(message), yesListener, null);
  }

  public static void askYesNo(Activity activity, @StringRes int title, @StringRes int message,
                              DialogInterface.OnClickListener yesListener,
                              DialogInterface.OnClickListener noListener) {
    new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, yesListener)
            .setNegativeButton(android.R.string.no, noListener)
            .show();
  }

  public static void displayError(Activity activity, @StringRes int title, @StringRes int message) {
    new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
  }

  public static void displayError(Activity activity, @StringRes int title, @StringRes int message,
                                  @StringRes int negativeText,
                                  DialogInterface.OnClickListener negativeListener,
                                  @StringRes int positiveText,
                                  DialogInterface.OnClickListener positiveListener) {
    // Either listener may be null; that button then only closes the dialog.
    new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(negativeText, negativeListener)
            .setPositiveButton(positiveText, positiveListener)
            .show();
  }

  /**
   * A list with one row checked. The listener gets the index of the tapped row and dismisses the
   * dialog itself.
   */
  public static void showSingleChoiceList(Activity activity, @StringRes int title,
                                          @ArrayRes int items, int checkedItem,
                                          DialogInterface.OnClickListener listener) {
    // The checked index counts from 0 in the array; -1 leaves every row unchecked.
    new AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items, checkedItem, listener)
            .show();
  }

  /**
   * Asks for a file name, prefilled with a name from the current time.
   */
  public static void enterNameDialog(Activity activity, String directory, String extensionWithDot,
                                     EnterFileNameCallback callback) {
    // The default name is the current time in the yyyyMMdd_HHmmss pattern, which needs no further
    // check to be a valid name.
    enterNameDialog(activity, directory, extensionWithDot,
            TimeUtils.getCurrentTimeStringForFileName(), callback);
  }

  /**
   * Asks for a file name for a file in the directory. The dialog stays open while the name is
   * empty, holds a separator, or names a file that already exists there; OK then gives the full
   * path of the new file. Cancel, back or a tap outside gives onNameCancalled.
   */
  public static void enterNameDialog(Activity activity, final String directory,
                                     final String extensionWithDot, String defaultName,
                                     final EnterFileNameCallback callback) {
    final EditText nameText = new EditText(activity);
    nameText.setSingleLine();
    nameText.setInputType(InputType.TYPE_CLASS_TEXT);
    nameText.setText(defaultName);
    // The whole prefilled name is selected, so typing replaces it instead of appending.
    nameText.selectAll();
    // The positive button gets its text here so that AlertDialog creates it; its null listener is
    // replaced once the dialog is shown.
    final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.enter_file_name_title)
            .setView(nameText)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                callback.onNameCancalled();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // OK and Cancel close the dialog with dismiss rather than cancel, which does not
                // reach this listener, so the callback gets exactly one answer.
                callback.onNameCancalled();
              }
            })
            .create();
    dialog.show();
    // set after show(), so that an invalid name keeps the dialog open
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Surrounding spaces are dropped, so "  take " is checked and saved as "take".
        final String name = nameText.getText().toString().trim();
        // A separator would place the file in another folder; for example "a/b" would point into a
        // subfolder named a.
        if (name.isEmpty() || name.contains(File.separator)) {
          nameText.setError(nameText.getContext().getString(R.string.error_invalid_file_name));
          return;
        }
        // The extension is appended here, so for the name "take" and ".wav" the file is take.wav
        // inside directory.
        final File file = new File(directory, name + extensionWithDot);
        // Only existing files are checked and nothing is created here; the caller creates the file
        // at the returned path.
        if (file.exists()) {
          nameText.setError(nameText.getContext().getString(R.string.error_file_exists));
          return;
        }
        // The handler set on the button no longer closes the dialog by itself, so it is dismissed
        // here before the callback runs.
        dialog.dismiss();
        // getName returns the entered name with the extension, for example "take.wav".
        callback.onNameEntered(file.getAbsolutePath(), file.getName());
      }
    });
  }
}
