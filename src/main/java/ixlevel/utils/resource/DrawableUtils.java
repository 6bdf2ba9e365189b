package ixlevel.utils.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

public final class DrawableUtils {

  private DrawableUtils() {
  }

  /**
   * The drawable (vector ones too) tinted with the colour; other users of the drawable keep theirs.
   */
  public static Drawable getTintedDrawableCompat(Context context, @DrawableRes int drawableRes,
                                                 @ColorInt int color) {
    final Drawable drawable = DrawableCompat.wrap(
            AppCompatResources.getDrawable(context, drawableRes).mutate());
    DrawableCompat.setTint(drawable, color);
    return drawable;
  }
}
