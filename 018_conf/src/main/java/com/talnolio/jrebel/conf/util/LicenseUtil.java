/*
 * Checks a license by running the license jar in a child java process and reading back the first
 * line of the error file the child writes. It also saves license bytes to a temporary file or to
 * the user's home folder, using Swing prompts. When the metadata path system property is set, it
 * is passed on to the child and that directory holds the error file. saveLicenseToUserHome records
 * a non-default saved location in the wizard state and clears it for the default one.
 */
package com.talnolio.jrebel.conf.util;

import com.talnolio.jrebel.conf.bus.wizard.WizardState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LicenseUtil {
  /**
   * Returns null when there is no error file, when its first line is blank or missing, or when any
   * step throws, because exceptions are swallowed.
   */
  public static String checkLicense() {
    String exitReason = null;
    try {
      File metadataDir = RebelUtil.getJRebelMetadataDir();
      // With no metadata directory, the error file is licenseerror.txt relative to the working
      // directory.
      File exitReasonFile = new File(metadataDir, "licenseerror.txt");
      String jrebelJar = RebelUtil.getJRebelJar().getAbsolutePath();
      if (metadataDir != null) {
        String jvmArgs = "-Drebel.metadata.path=" + metadataDir.getAbsolutePath();
        // execAndCaptureOutput reads the child's stdout until the stream ends, so the error file
        // is only checked after that.
        SafeExec.execAndCaptureOutput(new String[] {"java",
                                                    jvmArgs,
                                                    "-jar", jrebelJar, "-license", exitReasonFile.getAbsolutePath()});
      } else {
        SafeExec.execAndCaptureOutput(new String[] {"java", "-jar", jrebelJar, "-license", exitReasonFile.getAbsolutePath()});
      }
      if (exitReasonFile.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(exitReasonFile));
        String reason = reader.readLine();
        reader.close();
        // A blank first line counts as no error; an empty file makes readLine return null, and the
        // result is then null as well.
        if (!"".equals(reason)) exitReason = reason;
        // Deleted so that a stale reason cannot carry over into the next check.
        exitReasonFile.delete();
      }
    } catch (Exception e) {
    }

    return exitReason;
  }

  /**
   * Same steps as checkLicense(), but points the child at the given file through the rebel.license
   * property, for example a file from saveLicenseToTempFile.
   */
  public static String checkLicense(File tempLicenseFile) {
    String exitReason = null;
    try {
      File metadataDir = RebelUtil.getJRebelMetadataDir();
      File exitReasonFile = new File(metadataDir, "licenseerror.txt");
      String tmpParam = "-Drebel.license=" + tempLicenseFile.getAbsolutePath();
      String jrebelJar = RebelUtil.getJRebelJar().getAbsolutePath();
      if (metadataDir != null) {
        String jvmArgs = "-Drebel.metadata.path=" + metadataDir.getAbsolutePath();
        SafeExec.execAndCaptureOutput(new String[] {"java", tmpParam, jvmArgs, "-jar", jrebelJar, "-license", exitReasonFile.getAbsolutePath()});
      } else {
        SafeExec.execAndCaptureOutput(new String[] {"java", tmpParam, "-jar", jrebelJar, "-license", exitReasonFile.getAbsolutePath()});
      }
      if (exitReasonFile.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(exitReasonFile));
        String reason = reader.readLine();
        reader.close();
        if (!"".equals(reason)) exitReason = reason;
        exitReasonFile.delete();
      }
    } catch (Exception e) {
    }

    return exitReason;
  }

  public static File saveLicenseToTempFile(byte[] licenseData) throws IOException {
    File tempFile = File.createTempFile("jr_lc", "");
    writeFile(licenseData, tempFile);
    return tempFile;
  }

  /**
   * Returns the written file, or null when the user declines or cancels, or when any step of
   * creating or writing the file throws.
   */
  public static File saveLicenseToUserHome(byte[] licenseData, boolean client, WizardState wizardState) throws IOException {
    File homeDir = RebelUtil.getUserHomeJRebelDir();
    // client selects client.lic, otherwise jrebel.lic, inside the .jrebel folder under the user
    // home.
    File defaultLicFile = new File(homeDir, client ? "client.lic" : "jrebel.lic");
    File licFile = defaultLicFile;

    boolean writable = true;
    try {
      if (licFile.isFile()) {
        int result = JOptionPane.showOptionDialog(null, "License file " + licFile.getAbsolutePath() + " already exists. Do you want to overwrite?",
                                                  "License file already exists",
                                                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  new String[] {"Yes", "Save As...", "No"},
                                                  "Yes");
        // Results are indices into the button array: 0 deletes the old file before it is
        // rewritten, 1 opens the chooser, and 2 or a closed dialog (-1) returns null.
        if (result == 0) {
          writable = licFile.delete();
        } else if (result == 1) {
          licFile = saveAs(licFile);
          if (licFile == null) {
            return null; // cancelled
          }
        } else {
          return null;
        }
      }
    } catch(Exception e) {
      writable = false;
    }

    try {
      // createNewFile returns false when the file already exists, so a failed delete or an
      // existing Save As target both lead to the second prompt.
      writable = writable && licFile.createNewFile();
      if (!writable) {
        int result = JOptionPane.showOptionDialog(null, "License file cannot be saved to " + licFile.getAbsolutePath() + "", "Cannot save license file", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  new String[] {"Save As...", "Cancel"},
                                                  "Save As...");
        if (result != 0) {
          return null;
        }
        licFile = saveAs(licFile);
        if (licFile == null) {
          return null;
        }
      }

      writeFile(licenseData, licFile);

      // The default path clears the wizard state's license file to null; any other path is stored
      // there.
      if (!licFile.equals(defaultLicFile)) {
        wizardState.licenseFile().set(licFile);
      } else {
        wizardState.licenseFile().set(null);
      }

      return licFile;
    } catch(Exception e) {
      return null;
    }
  }

  private static File saveAs(File licFile) {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Save license file");
    fc.setCurrentDirectory(licFile.getParentFile());
    fc.setSelectedFile(licFile);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int result = fc.showSaveDialog(null);
    if (JFileChooser.APPROVE_OPTION == result) {
      return fc.getSelectedFile();
    }
    return null;
  }

  private static void writeFile(byte[] licenseData, File licFile) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(licFile);
      fos.write(licenseData);
    } finally {
      if (fos != null) {
        // Errors on close are ignored, while a write error still propagates out of the try.
        try { fos.close(); } catch(Exception e) { }
      }
    }
  }

}
