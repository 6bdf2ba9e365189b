package ixlevel;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import ixlevel.audio.services.AudioBackgroundProcessingService;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.audio.services.AudioRecordingService;

import mediastore.stub.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** What the host gives the app in tests: test audio, Play services, the MediaStore stand-in, permissions. */
public final class TestSupport {

    public static final class Wav {
        public int sampleRate;
        public int channels;
        public int bits;
        public short[] samples;
    }

    private TestSupport() {
    }

    /** Writes a 16-bit PCM WAV holding a sine tone of the given frequency and amplitude (0..1) on every channel. */
    public static File writeWav(final File file, final int sampleRate, final int channels, final double seconds,
                                final double freqHz, final double amplitude) throws IOException {
        final int frames = (int) Math.round(seconds * sampleRate);
        final ByteBuffer data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVE".getBytes());
        data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        data.put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) {
            final short value = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * freqHz * i / sampleRate));
            for (int c = 0; c < channels; c++) {
                data.putShort(value);
            }
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.array());
        return file;
    }

    /** Reads a 16-bit PCM WAV: format from the "fmt " chunk, samples from the "data" chunk. */
    public static Wav readWav(final File file) throws IOException {
        final ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        final Wav wav = new Wav();
        in.position(12);
        while (in.remaining() >= 8) {
            final byte[] id = new byte[4];
            in.get(id);
            final int size = in.getInt();
            final String name = new String(id);
            if (name.equals("fmt ")) {
                final int start = in.position();
                in.getShort();
                wav.channels = in.getShort();
                wav.sampleRate = in.getInt();
                in.getInt();
                in.getShort();
                wav.bits = in.getShort();
                in.position(start + size);
            } else if (name.equals("data")) {
                final int length = Math.min(size, in.remaining()) / 2;
                wav.samples = new short[length];
                in.asShortBuffer().get(wav.samples);
                break;
            } else {
                in.position(in.position() + size);
            }
        }
        return wav;
    }

    /** Root mean square level (0..1) of the samples in [from, to). */
    public static double rms(final short[] samples, final int from, final int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return Math.sqrt(sum / Math.max(1, to - from)) / 32768.0;
    }

    /** Installs the Play services package, so that the app sees them as available. */
    public static void installPlayServices() {
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Registers the MediaStore stand-in for the "media" authority. */
    public static MediaStoreProvider registerMediaStore() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Robolectric keeps static fields between tests: clears every singleton of the app (a static, non-final field
     * whose type is its own class), so that each test starts the app afresh.
     */
    public static void resetSingletons() throws Exception {
        final Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("ixlevel"))) {
            for (final Path file : (Iterable<Path>) files::iterator) {
                final String name = classes.relativize(file).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                final Class<?> type = Class.forName(name.replace(".class", "").replace('/', '.'), false,
                        TestSupport.class.getClassLoader());
                for (final Field field : type.getDeclaredFields()) {
                    final int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * Android creates a bound service; Robolectric does not. Creates the app's three services and hands their
     * binders to bindService, as the device would.
     */
    public static void startServices() {
        for (final Class<? extends Service> type : Arrays.asList(AudioRecordingService.class,
                AudioProcessingService.class, AudioBackgroundProcessingService.class)) {
            final Application app = RuntimeEnvironment.getApplication();
            final Intent intent = new Intent(app, type);
            final Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
        }
    }

    public static void grantAllPermissions() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
