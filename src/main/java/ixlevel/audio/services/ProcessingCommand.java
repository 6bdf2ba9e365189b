/*
 * Holds the input paths, output path, filter type, factors and timestamp.
 */
package ixlevel.audio.services;

import java.util.ArrayList;

public final class ProcessingCommand {
  public ArrayList<String> inputFilePaths;
  public String outputFilePath;
  public int filterType;
  public float[] factors;
  public long timestamp;
}
