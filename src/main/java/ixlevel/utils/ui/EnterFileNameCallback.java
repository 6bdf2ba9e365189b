package ixlevel.utils.ui;

/**
 * Answer of the enter-name dialog.
 */
public interface EnterFileNameCallback {
  /**
   * @param filePath the full path of the new file: folder, entered name and extension; no file
   *                 exists there yet.
   * @param fileName the entered name with the extension.
   */
  void onNameEntered(String filePath, String fileName);

  void onNameCancalled();
}
