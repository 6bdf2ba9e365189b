package ixlevel.play.inapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import ixlevel.play.R;

/**
 * Lists the premium benefits with the price. The buttons are reported to the host activity when it
 * is a DialogButtonListener.
 */
public final class PremiumDialogFragment extends DialogFragment {
  private static final String TAG = "premium_dialog";

  private static final String KEY_TITLE = "title";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_BENEFIT_TITLES = "benefit_titles";
  private static final String KEY_BENEFIT_DETAILS = "benefit_details";
  private static final String KEY_PRICE = "price";

  public interface DialogButtonListener {
    void onPositiveButtonClicked();

    void onNegativeButtonClicked();
  }

  /**
   * titles and details are arrays of the same length; row i of one goes with row i of the other.
   * An empty price is left out.
   */
  public static void displayPremiumBenefits(@NonNull FragmentActivity activity, String title,
                                            String message, @ArrayRes int titles,
                                            @ArrayRes int details, String price) {
    Bundle args = new Bundle(5);
    args.putString(KEY_TITLE, title);
    args.putString(KEY_MESSAGE, message);
    args.putInt(KEY_BENEFIT_TITLES, titles);
    args.putInt(KEY_BENEFIT_DETAILS, details);
    args.putString(KEY_PRICE, price);

    PremiumDialogFragment fragment = new PremiumDialogFragment();
    fragment.setArguments(args);
    fragment.show(activity.getSupportFragmentManager(), TAG);
  }

  public static void displayPremiumBenefits(@NonNull FragmentActivity activity,
                                            @StringRes int title, @StringRes int message,
                                            @ArrayRes int titles, @ArrayRes int details,
                                            String price) {
    displayPremiumBenefits(activity, activity.getString(title), activity.getString(message),
        titles, details, price);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    String[] benefitTitles = getResources().getStringArray(args.getInt(KEY_BENEFIT_TITLES));
    String[] benefitDetails = getResources().getStringArray(args.getInt(KEY_BENEFIT_DETAILS));

    SpannableStringBuilder text = new SpannableStringBuilder(args.getString(KEY_MESSAGE));
    for (int i = 0; i < benefitTitles.length; i++) {
      text.append("\n\n");
      int start = text.length();
      text.append(benefitTitles[i]);
      text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.append('\n').append(benefitDetails[i]);
    }
    String price = args.getString(KEY_PRICE);
    if (!TextUtils.isEmpty(price)) {
      text.append("\n\n").append(getString(R.string.premium_price, price));
    }

    return new AlertDialog.Builder(getActivity())
        .setTitle(args.getString(KEY_TITLE))
        .setMessage(text)
        .setPositiveButton(R.string.premium_snackbar_action_upgrade,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof DialogButtonListener) {
                  ((DialogButtonListener) getActivity()).onPositiveButtonClicked();
                }
              }
            })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (getActivity() instanceof DialogButtonListener) {
              ((DialogButtonListener) getActivity()).onNegativeButtonClicked();
            }
          }
        })
        .create();
  }
}
