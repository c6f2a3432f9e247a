package org.zeroturnaround.javarebel;

/**
 * Interface for toolkits to display messages to user or handle some key events via IDE.
 *
 */
public interface IDENotifications {

  /**
   * Show a notification to the user.
   * <p>
   *
   * We define the following information in this interface:
   * <ul>
   * <li><b>title</b> (short text)</li>
   * <li><b>details</b> (more detailed explanation)</li>
   * <li><b>importance</b> (level of importance for the notification like WARNING, ERROR etc)</li>
   * <li><b>type</b> (what is it all about? what kind of event?)</li>
   * </ul>
   * <p>
   * Each toolkit integration client should provide the concrete implementation
   * of this interface.
   */
  public void notify(
      String title, String details,
      IDENotificationLevel level, IDENotificationType type);

  /**
   * The constructor is private, so the constants below are the only instances, and reference
   * comparison is sufficient.
   */
  public final static class IDENotificationLevel {

    /**
     * <em>Informational-only</em> messages.
     */
    public final static IDENotificationLevel INFO = new IDENotificationLevel("INFO");

    /**
     * <em>Warning</em> messages.
     */
    public final static IDENotificationLevel WARN = new IDENotificationLevel("WARN");

    /**
     * Warning level that shares the name of {@link #WARN}.
     */
    public final static IDENotificationLevel WARN_QUIET = new IDENotificationLevel("WARN");

    /**
     * <em>Error</em> messages.
     */
    public final static IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");

    public final static IDENotificationLevel OFF = new IDENotificationLevel("OFF");

    /**
     * Names are not unique: WARN and WARN_QUIET both carry "WARN". Neither name nor toString can
     * tell them apart, so levels must be compared by reference.
     */
    public final String name;

    /**
     * No validation is done here; the name is stored exactly as given.
     */
    private IDENotificationLevel(String name) {
      this.name = name;
    }

    /**
     * This returns only the name, so two levels sharing a name print the same.
     */
    @Override
      public String toString() {
        return name;
      }
  }

  /**
   * A major event type, optionally refined by a subtype.
   * <p>
   * For example:
   * <ul>
   * <li>{type:'licenseServer',subtype:'leaseObtainFail'};
   * {type:'licenseServer',subtype:'leaseUpdateFail'}
   * </li>
   * </ul>
   */
  public final static class IDENotificationType {

    /**
     * Event type
     */
    public final static IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer");

    /**
     * This shares the name "licenseServer" with LICENSE_SERVER and differs only by subtype.
     * toString prints just the name, so these three look identical in output.
     */
    public final static IDENotificationType LICENSE_SERVER_LEASE_OBTAIN_FAILURE =
      new IDENotificationType("licenseServer", "leaseObtainFail");

    public final static IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE =
      new IDENotificationType("licenseServer", "leaseUpdateFail");

    /**
     * Event type
     */
    public final static IDENotificationType RELOAD = new IDENotificationType("reload");

    /**
     * The name and subtype here are the reverse of the other constants' pattern: toString yields
     * "fsnotifyError", and "fsnotify" is the subtype.
     */
    public final static IDENotificationType FSNOTIFY = new IDENotificationType("fsnotifyError", "fsnotify");

    /**
     * All REBEL_XML_ERROR_* constants share the name "rebelXmlError". Only subtype distinguishes
     * them, and it is not part of toString.
     */
    public final static IDENotificationType REBEL_XML_ERROR_PARSE =
      new IDENotificationType("rebelXmlError", "parse");

    public final static IDENotificationType REBEL_XML_ERROR_IO =
      new IDENotificationType("rebelXmlError", "io");

    public final static IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR =
      new IDENotificationType("rebelXmlError", "invalidWarDir");

    public final static IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE =
      new IDENotificationType("rebelXmlError", "invalidWarFile");

    public final static IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE =
      new IDENotificationType("rebelXmlError", "invalidLinkValue");

    public final static IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT =
      new IDENotificationType("rebelXmlError", "invalidClasspathElement");

    public final static IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT =
      new IDENotificationType("rebelXmlError", "duplicateClasspathElement");

    public final static IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE =
      new IDENotificationType("rebelXmlError", "invalidFallbackValue");

    /**
     * Event type
     */
    public final static IDENotificationType XREBEL_PROMOTION = new IDENotificationType("xRebelPromotion");

    /**
     * Event type
     */
    public final static IDENotificationType UPDATE = new IDENotificationType("update");

    /**
     * Event type for licensing errors
     */
    public final static IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError");

    public final static IDENotificationType RELOAD_CALLBACK = new IDENotificationType("reloadCallback");

    public final static IDENotificationType STARTED_CALLBACK = new IDENotificationType("startedCallback");

    public final static IDENotificationType CONFIGURED_CALLBACK = new IDENotificationType("configuredCallback");

    public final static IDENotificationType BUILD_INFO_CONSOLE_MESSAGE = new IDENotificationType("buildInfoConsoleMessage");

    public final String name;
    /**
     * This is null for types built with the single-argument constructor, so readers must handle a
     * missing subtype.
     */
    public final String subtype;

    /**
     * The constructor is private, so the constants in this class are the complete set of types.
     * Compare them by reference.
     */
    private IDENotificationType(String name, String subtype) {
      this.name = name;
      this.subtype = subtype;
    }

    private IDENotificationType(String name) {
      this(name, null);
    }

    /**
     * The subtype is left out, so a type with a subtype prints the same as its plain parent type.
     */
    @Override
      public String toString() {
        return name;
      }
  }
}
