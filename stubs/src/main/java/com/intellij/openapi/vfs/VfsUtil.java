package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for IntelliJ IDEA's VfsUtil. */
public class VfsUtil {
  public static VirtualFile createDirectoryIfMissing(String directoryPath) throws IOException {
    File dir = new File(directoryPath);
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    return new VirtualFile(dir);
  }

  public static void saveText(VirtualFile file, String text) throws IOException {
    Files.write(file.file.toPath(), text.getBytes(file.getCharset()));
  }

  public static File virtualToIoFile(VirtualFile file) {
    return file.file;
  }
}
