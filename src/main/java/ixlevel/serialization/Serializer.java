package ixlevel.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns objects into bytes and back.
 */
public interface Serializer<T> {
  /**
   * Reads one object of length bytes.
   *
   * @throws IOException when the bytes cannot be read or hold no such object.
   */
  T deserialize(InputStream in, int length) throws IOException;

  /**
   * Writes the object; a write failure is logged.
   */
  void serialize(T object, OutputStream out);
}
