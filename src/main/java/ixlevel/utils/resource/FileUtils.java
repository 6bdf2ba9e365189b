package ixlevel.utils.resource;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ixlevel.utils.log.L;

public final class FileUtils {

  private FileUtils() {
  }

  /**
   * The extension with its dot, e.g. ".wav"; "" when the name has none.
   */
  public static String getFileExtensionWithDot(String fileName) {
    final int dot = fileName.lastIndexOf('.');
    return dot < 0 || dot < fileName.lastIndexOf(File.separatorChar) ? "" : fileName.substring(dot);
  }

  /**
   * The extension without its dot, e.g. "wav"; "" when the name has none.
   */
  public static String getFileExtension(String fileName) {
    final String extension = getFileExtensionWithDot(fileName);
    return extension.isEmpty() ? extension : extension.substring(1);
  }

  /**
   * The file name without its folder and extension.
   */
  public static String getFileNameWithoutExt(String path) {
    final String name = new File(path).getName();
    return name.substring(0, name.length() - getFileExtensionWithDot(name).length());
  }

  /**
   * The shared external storage, or null when it is not mounted.
   */
  @Nullable
  public static File getRootDirectory(Context context) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return null;
    }
    return Environment.getExternalStorageDirectory();
  }

  /**
   * The path of a file in dir that does not exist yet: dir/baseName + extension, or with "_1",
   * "_2", ... after the base name when that is taken. dir may end with a separator or not.
   */
  public static String getUniqueFilePath(String dir, String baseName, String extensionWithDot) {
    File file = new File(dir, baseName + extensionWithDot);
    for (int i = 1; file.exists(); i++) {
      file = new File(dir, baseName + "_" + i + extensionWithDot);
    }
    return file.getAbsolutePath();
  }

  /**
   * Copies the file into the public folder of the given type (Environment.DIRECTORY_RINGTONES,
   * ...) under a name not taken there.
   *
   * @return the path of the copy, or null when the copy failed.
   */
  @Nullable
  public static String copyAudioFile(String srcPath, String environmentDirectoryType) {
    final File dir = Environment.getExternalStoragePublicDirectory(environmentDirectoryType);
    dir.mkdirs();
    final String target = getUniqueFilePath(dir.getAbsolutePath(), getFileNameWithoutExt(srcPath),
            getFileExtensionWithDot(srcPath));
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(srcPath);
      out = new FileOutputStream(target);
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      return target;
    } catch (IOException e) {
      L.e(FileUtils.class, "copy failed: " + srcPath + " to " + target + ": " + e);
      new File(target).delete();
      return null;
    } finally {
      StreamUtils.closeQuietly(in);
      StreamUtils.closeQuietly(out);
    }
  }
}
