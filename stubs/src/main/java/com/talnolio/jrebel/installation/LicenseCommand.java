/*
 * Stand-in for the command line of the maker's installed agent jar (jrebel.jar), which is not fetched: the wizard runs
 * "java -jar jrebel.jar -license [reasonFile]". This stand-in has no licence to check and always refuses: it writes the
 * refusal to reasonFile and to licensing.info beside the jar, and exits with 1.
 */
package com.talnolio.jrebel.installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class LicenseCommand {

  static final String REFUSAL = "No valid JRebel license found";

  private LicenseCommand() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0 || !"-license".equals(args[0])) {
      System.err.println("Usage: java -jar jrebel.jar -license [reasonFile]");
      System.exit(2);
    }
    File jar = new File(LicenseCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Properties info = new Properties();
    info.setProperty("license_valid", "false");
    info.setProperty("licensing_source", "none");
    info.setProperty("exit_cause", REFUSAL);
    try (OutputStream out = new FileOutputStream(new File(jar.getParentFile(), "licensing.info"))) {
      info.store(out, "JRebel licensing status");
    }
    if (args.length > 1) {
      Files.write(new File(args[1]).toPath(), (REFUSAL + "\n").getBytes(StandardCharsets.UTF_8));
    }
    System.out.println("JRebel: " + REFUSAL);
    System.exit(1);
  }
}
