/*
 * A Set whose every element is stored in its own file inside a directory, so the contents outlive
 * the process. items maps each element to its file. The constructor reads every file through the
 * serializer and deletes any file whose read throws IOException. add writes a new randomly named
 * file, remove deletes that file, update rewrites it, and clear empties both the map and the
 * directory. Most methods lock on the instance. setSortOrder switches to a TreeMap so that
 * iteration follows the comparator.
 */
package ixlevel.serialization.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import ixlevel.serialization.Serializer;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class DirectoryCacheSet<T> implements Set<T> {

  private File directory;
  private String name;
  /**
   * Keys are the elements and values are their files; the elements' equals and hashCode, or the
   * comparator once one is set, decide what counts as a duplicate.
   */
  private Map<T, File> items;
  private Serializer<T> serializer;
  private Comparator<T> comparator;

  DirectoryCacheSet(String name, File directory, Serializer<T> serializer) {
    this.name = name;
    this.directory = directory;
    this.serializer = serializer;
    this.items = new HashMap<T, File>();
    initialise();
  }

  private String createUniqueFileName() {
    return UUID.randomUUID().toString();
  }

  /**
   * With no comparator this returns the live key view. With one, it returns a sorted copy, so
   * changes made through that copy do not reach the set.
   */
  private Set<T> getKeySet() {
    synchronized (this) {
      if (comparator == null) {
        return items.keySet();
      }
      Set<T> treeSet = new TreeSet<T>(comparator);
      treeSet.addAll(items.keySet());
      return treeSet;
    }
  }

  private void initialise() {
    // Only IOException leads to a file being deleted; other exceptions thrown by the serializer
    // escape to the caller.
    for (String fileName : directory.list()) {
      File file = new File(directory, fileName);
      try {
        loadObject(file);
      } catch (IOException e) {
        file.delete();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized void loadObject(File file) throws IOException {
    L.d(this, "Restoring object from file " + file);
    FileInputStream fileInputStream = new FileInputStream(file);

    T object;
    try {
      // The file length goes to the serializer as a size hint. A null result is skipped, but its
      // file stays in the directory.
      object = serializer.deserialize(fileInputStream, (int) file.length());
    } finally {
      StreamUtils.closeQuietly(fileInputStream);
    }
    if (object != null) {
      items.put(object, file);
    }
  }

  @Override
  public boolean add(T object) {
    synchronized (this) {
      L.d(this, "command: add: " + object.hashCode());
      // An element already present is not written again. The method logs the existing entries and
      // returns false.
      if (!items.containsKey(object)) {
        File file = new File(directory, createUniqueFileName());
        FileOutputStream fileOutputStream = null;
        try {
          fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          Assertion.shouldNeverReachHere();
        }

        // The element enters the map only after its file has been written and closed.
        serializer.serialize(object, fileOutputStream);
        L.d(this, "Persisting " + object + " to file " + file);
        StreamUtils.closeQuietly(fileOutputStream);
        items.put(object, file);
        return true;
      } else {
        L.d(this, "item already added " + object.toString() + ":" + object.hashCode());
        L.d(this, "item object path: " + items.get(object).getPath());
        for (T item : items.keySet()) {
          L.d(this, "existing item " + item.hashCode() + ":" + items.get(item).getPath());
        }
      }
      return false;
    }
  }

  @Override
  public boolean addAll(Collection<? extends T> collection) {
    synchronized (this) {
      boolean positiveChange = false;
      for (T t : collection) {
        // Every element is attempted, and the result is true if at least one of them was new.
        positiveChange |= add(t);
      }
      return positiveChange;
    }
  }

  @Override
  public void clear() {
    synchronized (this) {
      L.d(this, "Flushing cache " + this);
      items.clear();
      // Deletes every file in the directory, including any that never made it into the map.
      for (String fileName : directory.list()) {
        File file = new File(directory, fileName);
        if (!file.delete()) {
          L.e(this, "xxx: error deleting file " + file.getPath());
        }
      }
    }
  }

  void close() {
    synchronized (this) {
      // After this, methods that use items or directory throw NullPointerException; toString
      // reports the set as closed instead.
      items = null;
      directory = null;
    }
  }

  @Override
  public boolean contains(Object object) {
    synchronized (this) {
      return items.containsKey(object);
    }
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    synchronized (this) {
      return items.keySet().containsAll(collection);
    }
  }

  public File getDirectory() {
    return directory;
  }

  public T getFirstMember() {
    synchronized (this) {
      // Throws NoSuchElementException on an empty set. With a comparator set, this returns the
      // lowest element by that comparator.
      return iterator().next();
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean isEmpty() {
    synchronized (this) {
      return items.isEmpty();
    }
  }

  @Override
  public synchronized Iterator<T> iterator() {
    return getKeySet().iterator();
  }

  public void reload() {
    synchronized (this) {
      items.clear();
      initialise();
    }
  }

  @Override
  public boolean remove(Object object) {
    synchronized (this) {
      if (!items.containsKey(object)) {
        return false;
      }
      File file = items.get(object);
      try {
        L.d(this, "Removing object " + object + " and file " + file);
        // A failed delete is only logged. The finally block removes the map entry in any case, so
        // the method still returns true.
        if (!file.delete()) {
          L.e(this, "Failed to delete log file on device: " + file);
        }
      } finally {
        items.remove(object);
      }
      return true;
    }
  }

  @Override
  public synchronized boolean removeAll(Collection<?> collection) {
    boolean positiveChange = false;
    for (Object object : collection) {
      positiveChange |= remove(object);
    }
    return positiveChange;
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    synchronized (this) {

      // Copies the keys, subtracts the collection and removes what is left. For example, {a,b,c}
      // kept against {b} removes a and c and returns true.
      Set<Object> itemsToRemove = new HashSet<Object>(items.keySet());
      itemsToRemove.removeAll(collection);

      return removeAll(itemsToRemove);
    }
  }

  public void setSortOrder(Comparator<T> comparator) {
    synchronized (this) {
      this.comparator = comparator;
      if (comparator == null) {
        items = new HashMap<T, File>(items);
      } else {
        // Elements the comparator treats as equal merge into one map entry.
        TreeMap<T, File> sortedItems = new TreeMap<T, File>(comparator);
        sortedItems.putAll(items);
        items = sortedItems;
      }
    }
  }

  @Override
  public int size() {
    synchronized (this) {
      return items.size();
    }
  }

  @Override
  public Object[] toArray() {
    synchronized (this) {
      return getKeySet().toArray();
    }
  }

  @Override
  public <U> U[] toArray(U[] contents) {
    synchronized (this) {
      return getKeySet().toArray(contents);
    }
  }

  @Override
  public String toString() {
    // Not synchronized. A null items map is the sign that close has run.
    if (items == null) {
      return "DirectoryCacheSet [Closed]";
    }
    return "DirectoryCacheSet [Name=" + name + ", " + size() + " items, using " + directory + "]";
  }

  /**
   * Overwrites the existing file of an equal element. The map keeps the instance already stored,
   * so the new state lives only in the file until reload.
   */
  public synchronized boolean update(T object) {
    File file = items.get(object);
    if (file == null) {
      L.d(this, "update: object not exist " + object.toString());
      return false;
    }
    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      Assertion.shouldNeverReachHere();
    }

    serializer.serialize(object, fileOutputStream);
    L.d(this, "Persisting " + object + " to file " + file);
    StreamUtils.closeQuietly(fileOutputStream);
    return true;

  }
}
