package ixlevel.serialization.persist;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ixlevel.serialization.Serializer;

/**
 * Gives one DirectoryCacheSet per folder, so that all users of a folder share its items.
 */
public final class DirectoryCacheFactory {
  private static final Map<String, DirectoryCacheSet<?>> caches =
          new HashMap<String, DirectoryCacheSet<?>>();

  private DirectoryCacheFactory() {
  }

  /**
   * The set kept in the folder parentDirPath/name, created with its folder when needed and
   * loaded from the files already there.
   *
   * @throws IOException when the folder cannot be created.
   */
  @SuppressWarnings("unchecked")
  public static synchronized <T> DirectoryCacheSet<T> getOrCreateCache(
          String parentDirPath, String name, Serializer<T> serializer)
          throws IOException {
    final File directory = new File(parentDirPath, name);
    final String key = directory.getAbsolutePath();
    DirectoryCacheSet<T> cache = (DirectoryCacheSet<T>) caches.get(key);
    if (cache == null) {
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("cannot create " + directory);
      }
      cache = new DirectoryCacheSet<T>(name, directory, serializer);
      caches.put(key, cache);
    }
    return cache;
  }
}
