package ixlevel.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import ixlevel.utils.log.L;

/**
 * Stores an object as UTF-8 JSON.
 */
public final class GsonSerializer<T> implements Serializer<T> {
  private final Gson gson = new Gson();
  private final Class<T> clazz;

  private GsonSerializer(Class<T> clazz) {
    this.clazz = clazz;
  }

  public static <T> GsonSerializer<T> newInstance(Class<T> clazz) {
    return new GsonSerializer<T>(clazz);
  }

  @Override
  public T deserialize(InputStream in, int length) throws IOException {
    final byte[] bytes = new byte[length];
    new DataInputStream(in).readFully(bytes);
    try {
      return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), clazz);
    } catch (JsonParseException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void serialize(T object, OutputStream out) {
    try {
      final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      gson.toJson(object, writer);
      writer.flush();
    } catch (IOException e) {
      L.e(this, "cannot write " + object + ": " + e);
    }
  }
}
