/*
 * Drives the app's first launch under Robolectric. After the host-side setup, it builds the splash
 * activity, follows the intent that activity starts, and builds the activity that intent names. It
 * then walks that window's view tree to print the visible texts and renders the window into a PNG.
 * The setup calls run first, so the activities see the storage state, packages, permissions and
 * service bindings when they are created. printTexts recurses depth first and gives up at any view
 * that is not shown, so a hidden subtree prints nothing.
 */
package ixlevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ixlevel.ui.activities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: runs the app from its launcher activity as Android would, prints the texts the main
 * screen shows and saves a picture of it to target/screenshots/main_screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: storage mounted, Play services installed, the device's MediaStore, the user's grants, the services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        TestSupport.grantAllPermissions();
        // Registers each service's binder for bindService, so a bind made by an activity during
        // setup reaches a created service.
        TestSupport.startServices();

        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This is the intent the splash passed to startActivity; if the splash started nothing it
        // is null and the next line throws.
        final Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is looked up from the intent's component name, and the same intent is passed
        // on, so the next activity gets whatever the splash put into it.
        final Activity main = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Runs the tasks posted to the main looper during creation, so the tree is complete before
        // it is printed and drawn.
        ShadowLooper.idleMainLooper();

        final View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the picture follows the configured
        // 360 by 640 dp screen at 2x density.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screenshots/main_screen.png");
        // The result of mkdirs is ignored; if the folder cannot be made, the failure shows up when
        // the stream opens.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void printTexts(final View view) {
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
