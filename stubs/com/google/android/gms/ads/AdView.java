// Stand-in for the banner AdView of Google Mobile Ads (AdMob), which is not served here. It is a
// plain box labelled as an ad. Nothing goes over the network: a load only shows the label.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize adSize) {
        final float density = getResources().getDisplayMetrics().density;
        setMinHeight((int) (adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        if (!destroyed) {
            setText("Ad");
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        setText(null);
    }
}
