/*
 * Loads one audio file into a CheapSoundFile on a background task and lets the user choose a part
 * of it with a range bar, in steps of a tenth of a second. onCreate builds the views and starts
 * LoadFileAsyncTask. A result of 0 leads to onFileLoaded, which works out the length and sets up
 * the bar; any other result shows an error and closes the screen. Each pin move sets startMillis
 * and endMillis, and the save item is shown only while endMillis is greater than startMillis.
 * Saving may first ask for a name, then saveCut turns the times into frame numbers, writes the
 * .wav in a background Task, adds a database row, tells the media store and closes through the
 * transition wrapper.
 */
package ixlevel.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.commons.views.rangebar.RangeBar;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.tasks.LoadFileAsyncTask;
import ixlevel.ui.transition.AudioEditActivityTransitionWrapper;
import ixlevel.ui.transition.AudioEditActivityTransitionWrapperV21;
import ixlevel.ui.transition.DummyAudioEditActivityTransitionWrapper;
import ixlevel.ui.transition.MainActivityTransitionWrapperV21;
import ixlevel.utils.Utils;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.EnterFileNameCallback;
import ixlevel.utils.ui.ToastManager;
import ixlevel.utils.ui.dialogs.DialogUtils;

/**
 * Trim screen: loads one audio file, lets the user pick a start and an end with the range bar,
 * and saves that part as a new recording.
 */
public final class RingdroidEditActivity extends AppCompatActivity
        implements RangeBar.OnRangeBarChangeListener {
  /**
   * Intent extra holding the path of the file to trim; onCreate reads it and has no fallback when
   * it is missing.
   */
  private static final String KEY_FILE_PATH = "key_file_path";
  /**
   * Seconds per tick: a pin's index times this gives seconds, so every selection moves in 100 ms
   * steps.
   */
  private static final float RANGE_BAR_TICK_INTERVAL = 0.1F;

  private String filePath;
  /**
   * Filled by LoadFileAsyncTask and read later by onFileLoaded and saveCut; saving is reachable
   * only after a load has succeeded, because before that both times stay 0 and the save item stays
   * hidden.
   */
  private final CheapSoundFile soundFile = new CheapSoundFile();
  private LoadFileAsyncTask loadFileAsyncTask;
  /**
   * Set once in onFileLoaded; startMillis and endMillis below are set by every pin change and stay
   * 0 until the file is loaded.
   */
  private long durationMillis;
  private long startMillis;
  private long endMillis;

  private AudioEditActivityTransitionWrapper transitionWrapper;

  private ProgressBar loadingProgress;
  private TextView selectionText;
  private RangeBar rangeBar;

  public static Intent createStartIntent(@NonNull Context context, @NonNull String path) {
    return new Intent(context, RingdroidEditActivity.class).putExtra(KEY_FILE_PATH, path);
  }

  private void onFileLoaded() {
    // Frames times samples per frame gives samples, and times 1000 over the sample rate gives
    // milliseconds; the cast to long comes before the products, which keeps them from overflowing
    // an int. Example: 1000 frames of 1152 samples at 44100 Hz gives 1152000000 / 44100 = 26122
    // ms.
    durationMillis = (long) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() * 1000
            / soundFile.getSampleRate();
    ((TextView) findViewById(R.id.record_duration)).setText(
            getString(R.string.trim_length, TimeUtils.getTimeDuration(durationMillis)));
    loadingProgress.setVisibility(View.GONE);
    rangeBar.setVisibility(View.VISIBLE);
    rangeBar.setTickInterval(RANGE_BAR_TICK_INTERVAL);
    rangeBar.setTickStart(0F);
    // The bar runs from 0 to the length in seconds, for example 26.122, so its ticks do not need
    // to land exactly on the end.
    rangeBar.setTickEnd(durationMillis / 1000F);
    // The pins start at both ends: the whole file is picked.
    onRangeChangeListener(rangeBar, 0, rangeBar.getTickCount() - 1, "0", String.valueOf(durationMillis / 1000F));
    invalidateOptionsMenu();
  }

  /**
   * Writes the picked part into a new file and adds it to the recordings.
   */
  private void saveCut(@NonNull final String outputFilePath) {
    // Milliseconds become frames through ms * rate / 1000 / samplesPerFrame, and integer division
    // rounds down. Example: 1500 ms at 44100 Hz with 1152 samples per frame gives 66150000 / 1000
    // = 66150, then 66150 / 1152 = 57.
    final int sampleRate = soundFile.getSampleRate();
    final int samplesPerFrame = soundFile.getSamplesPerFrame();
    final int startFrame = (int) (startMillis * sampleRate / 1000 / samplesPerFrame);
    // Both ends are rounded down to whole frames, and the count is the difference between them.
    final int numFrames = (int) (endMillis * sampleRate / 1000 / samplesPerFrame) - startFrame;
    final File outputFile = new File(outputFilePath);
    // The write runs off the main thread; 0 means the file was written and 1 means WriteFile threw
    // IOException.
    new Task() {
      @Override
      protected Integer doInBackground(Void... unused) {
        try {
          soundFile.WriteFile(outputFile, startFrame, numFrames);
        } catch (IOException e) {
          e.printStackTrace();
          return 1;
        }
        return 0;
      }

      @Override
      protected void onPostExecute(Integer result) {
        if (result != 0) {
          ToastManager.getInstance().showLongToast(RingdroidEditActivity.this, R.string.error_io);
          return;
        }
        final AudioRecordMetadata record = new AudioRecordMetadata();
        record.filePath = outputFile.getAbsolutePath();
        record.fileName = outputFile.getName();
        record.fileSizeInBytes = outputFile.length();
        // The length is worked out again from whole frames, so it can be a little shorter than
        // endMillis minus startMillis. Example: 100 frames of 1152 samples at 44100 Hz gives
        // 115200000 / 44100 = 2612 ms.
        record.recordLengthInMillis = (long) numFrames * samplesPerFrame * 1000 / sampleRate;
        record.recordTimestampMillis = System.currentTimeMillis();
        record.recordSampleRate = sampleRate;
        // The new file is added to the recordings database and the media store before the screen
        // closes.
        DatabaseExecutor.getInstance(getApplicationContext()).addRecord(record);
        Utils.updateMediaStore(getApplicationContext(), new String[]{record.filePath});
        ToastManager.getInstance().showLongToast(RingdroidEditActivity.this,
                getString(R.string.trim_saved, record.fileName));
        // Closes through the wrapper, as the Up button does, so a return transition can run.
        transitionWrapper.finishActivity();
      }
    }.execute();
  }

  /**
   * Every output goes to the recordings folder. With the enter-name preference on, saveCut runs
   * only from the dialog callback; with it off, the name is the source file's base name, made
   * unique with a .wav extension.
   */
  private void saveAudio() {
    final String dirPath = Globals.getInstance(this).audioFileDirPath;
    if (P.getIfEnterName(this)) {
      DialogUtils.enterNameDialog(this, dirPath, ".wav", new EnterFileNameCallback() {
        @Override
        public void onNameEntered(String outputFilePath, String fileName) {
          saveCut(outputFilePath);
        }

        @Override
        public void onNameCancalled() {
          ToastManager.getInstance().showShortToast(RingdroidEditActivity.this, R.string.operation_cancel);
        }
      });
    } else {
      saveCut(FileUtils.getUniqueFilePath(dirPath,
              FileUtils.getFileNameWithoutExt(new File(filePath).getName()), ".wav"));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    filePath = getIntent().getStringExtra(KEY_FILE_PATH);

    setContentView(R.layout.ringdroid_edit_activity);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setTitle(R.string.action_trim);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Only a start from the list with a scene animation sets KEY_RUN_TRANSITION.
    transitionWrapper = Utils.SDK_INT >= 21
            && getIntent().getBooleanExtra(MainActivityTransitionWrapperV21.KEY_RUN_TRANSITION, false)
            ? AudioEditActivityTransitionWrapperV21.create(this, filePath,
            R.id.trim_reveal_ui, android.R.transition.move, android.R.transition.move)
            : DummyAudioEditActivityTransitionWrapper.create(this);
    // The wrapper chosen above is the one every later close of this screen goes through.
    transitionWrapper.setUpTransition();

    ((TextView) findViewById(R.id.record_name)).setText(new File(filePath).getName());
    loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
    selectionText = (TextView) findViewById(R.id.trim_selection);
    rangeBar = (RangeBar) findViewById(R.id.trim_range);
    // The ticks are 0.1 s apart and would not be drawn readably, so only the pins are shown.
    rangeBar.setDrawTicks(false);
    rangeBar.setOnRangeBarChangeListener(this);

    // The task fills soundFile, reports progress to loadingProgress and ends with a result code;
    // only 0 counts as loaded.
    loadFileAsyncTask = new LoadFileAsyncTask(soundFile, new File(filePath));
    loadFileAsyncTask.addListener(new TaskListener.TaskListenerAdapter() {
      @Override
      public void onTaskFinished(int result) {
        if (result == 0) {
          onFileLoaded();
        } else {
          ToastManager.getInstance().showLongToast(RingdroidEditActivity.this, R.string.error_io);
          // On a failed load the screen closes directly, without the wrapper's transition.
          finish();
        }
      }

      @Override
      public void onTaskProgress(int progress) {
        loadingProgress.setProgress(progress);
      }
    });
    loadFileAsyncTask.execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.audio_edit_activity, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Stops the load when the screen goes away, since its listener refers to this activity's
    // views.
    loadFileAsyncTask.cancel(true);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up closes through the wrapper instead of the default Up handling.
        transitionWrapper.finishActivity();
        return true;
      case R.id.action_save:
        saveAudio();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // A cut needs a loaded file and a part longer than nothing.
    menu.findItem(R.id.action_save).setVisible(endMillis > startMillis);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                    String leftPinValue, String rightPinValue) {
    // The index times the interval gives seconds, and times 1000 gives milliseconds; rounding
    // clears float error. Example: index 15 gives 15 * 0.1 * 1000, about 1499.99, which rounds to
    // 1500.
    startMillis = Math.round(leftPinIndex * rangeBar.getTickInterval() * 1000);
    // The last tick can lie before the end of the file; it stands for the end.
    endMillis = rightPinIndex == rangeBar.getTickCount() - 1 ? durationMillis
            : Math.round(rightPinIndex * rangeBar.getTickInterval() * 1000);
    // The label shows the bar's own pin strings, not the computed milliseconds.
    selectionText.setText(getString(R.string.trim_selection, leftPinValue, rightPinValue));
    invalidateOptionsMenu();
  }
}
