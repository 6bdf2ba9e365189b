package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Kit of Fabric (io.fabric.sdk.android): a part that Fabric.with starts.
 */
public abstract class Kit {
  protected abstract void onStart(Context context);
}
