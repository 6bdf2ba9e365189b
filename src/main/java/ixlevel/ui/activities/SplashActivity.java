/*
 * Launch screen that gets the Globals instance and calls the Fabric logger with this activity,
 * then opens MainActivity and finishes so back does not return here.
 */
package ixlevel.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ixlevel.analytics.fabric.FabricLogger;
import ixlevel.media.audiorecorder.Globals;

public final class SplashActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Globals.getInstance(this);

    FabricLogger.fabricLogger(this);

    startActivity(new Intent(this, MainActivity.class));
    finish();
  }
}
