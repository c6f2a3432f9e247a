package com.talnolio.jrebel.android.studio;

/**
 * Texts of the IDE's messages to the user.
 */
public final class DialogOptionKeys {

  private DialogOptionKeys() {
  }

  /**
   * Attaching the debugger to the app on the device.
   */
  public static final class AttachMessages {
    public static final String attachFailedMessage = "Could not attach the debugger";
    public static final String noDevicesMessage = "No device is connected. Is ADB working?";

    private AttachMessages() {
    }
  }
}
