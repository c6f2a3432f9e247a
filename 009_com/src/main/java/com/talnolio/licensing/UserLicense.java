package com.talnolio.licensing;

import java.io.File;
import java.io.Serializable;

/**
 * A license file's content: the license data and its signature.
 */
public class UserLicense implements Serializable {
  private static final long serialVersionUID = 1L;

  private byte[] signature;
  private byte[] license;
  private transient File loadedFromFile;

  public byte[] getSignature() {
    return signature;
  }

  public byte[] getLicense() {
    return license;
  }

  public File getLoadedFromFile() {
    return loadedFromFile;
  }

  public void setLoadedFromFile(File loadedFromFile) {
    this.loadedFromFile = loadedFromFile;
  }
}
