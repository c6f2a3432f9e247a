/*
 * Declares a callback through which a titled message is sent to an IDE, tagged with a severity
 * level and a category. Both tags are closed sets of constants: their constructors are private, so
 * only the instances listed here exist. Neither class overrides equals, so two tags are equal only
 * when they are the same object. Because toString returns only the name, two constants that share
 * a name print the same.
 */
package org.zeroturnaround.javarebel;

public interface IDENotifications {
	/**
	 * Implementations receive one of the level constants and one of the type constants below,
	 * alongside free-text title and message.
	 */
	void notify(String title, String message, IDENotificationLevel notificationLevel, IDENotificationType notificationType);

  @SuppressWarnings({"PackageVisibleField"})
  final class IDENotificationLevel {
    public final static IDENotificationLevel INFO = new IDENotificationLevel("INFO");
    public final static IDENotificationLevel WARN = new IDENotificationLevel("WARN");
    // Shares its name with WARN
    public final static IDENotificationLevel WARN_QUIET = new IDENotificationLevel("WARN");
    public final static IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");
    public final static IDENotificationLevel OFF = new IDENotificationLevel("OFF");

    // Exposed directly as a public final field, so it is readable without calling toString.
    public final String name;
    private IDENotificationLevel(String name){
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  @SuppressWarnings({"PackageVisibleField"})
  final class IDENotificationType {
    public static final IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer");
    // Shares the name "licenseServer" with LICENSE_SERVER; the two lease failures differ from it
    // and from each other only by subtype.
    public static final IDENotificationType LICENSE_SERVER_LEASE_OBTAIN_FAILURE = new IDENotificationType("licenseServer", "leaseObtainFail");
    public static final IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE = new IDENotificationType("licenseServer","leaseUpdateFail");
    public static final IDENotificationType RELOAD = new IDENotificationType("reload");
    public static final IDENotificationType FSNOTIFY = new IDENotificationType("fsnotifyError", "fsnotify");
    // First of eight "rebelXmlError" constants whose subtype names the specific kind of problem.
    public static final IDENotificationType REBEL_XML_ERROR_PARSE = new IDENotificationType("rebelXmlError", "parse");
    public static final IDENotificationType REBEL_XML_ERROR_IO = new IDENotificationType("rebelXmlError", "io");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR = new IDENotificationType("rebelXmlError", "invalidWarDir");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE = new IDENotificationType("rebelXmlError", "invalidWarFile");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE = new IDENotificationType("rebelXmlError", "invalidLinkValue");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "invalidClasspathElement");
    public static final IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "duplicateClasspathElement");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE = new IDENotificationType("rebelXmlError", "invalidFallbackValue");
    public static final IDENotificationType XREBEL_PROMOTION = new IDENotificationType("xRebelPromotion");
    public static final IDENotificationType UPDATE = new IDENotificationType("update");
    public static final IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError");
    public static final IDENotificationType RELOAD_CALLBACK = new IDENotificationType("reloadCallback");
    public static final IDENotificationType STARTED_CALLBACK = new IDENotificationType("startedCallback");
    public static final IDENotificationType CONFIGURED_CALLBACK = new IDENotificationType("configuredCallback");
    public static final IDENotificationType BUILD_INFO_CONSOLE_MESSAGE = new IDENotificationType("buildInfoConsoleMessage");

    public final String name;
    // Null for every constant built with the one-argument constructor, e.g. RELOAD.
    public final String subtype;

    private IDENotificationType(String name, String subtype) {
      this.name = name;
      this.subtype = subtype;
    }

    private IDENotificationType(String name){
      this(name, null);
    }

    // The subtype is left out, so REBEL_XML_ERROR_PARSE and REBEL_XML_ERROR_IO both print
    // "rebelXmlError".
    public String toString() {
      return name;
    }
  }
}
