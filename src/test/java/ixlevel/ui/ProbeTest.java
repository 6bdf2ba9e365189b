package ixlevel.ui;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe1() throws Exception {
        Intent i = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("audio/*"), "x");
        System.out.println("PROBE1 " + RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, -1));
        Intent w = new Intent(Intent.ACTION_SEND).setType("audio/aac").setPackage("com.whatsapp");
        System.out.println("PROBE2 " + RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(w, -1));
    }
}
