package ixlevel.ui;

import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MainActivity a = Screens.startGranted().get();
        System.out.println("PROBE uri=" + RecordingDatabaseProvider.CONTENT_URI);
        System.out.println("PROBE resolve=" + a.getPackageManager().resolveContentProvider("ixlevel.media.audiorecorder.provider", 0));
        Cursor c = a.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI, RecordingDatabase.DATABASE_COLUMNS, null, null, null);
        System.out.println("PROBE cursor=" + c);
    }
}
