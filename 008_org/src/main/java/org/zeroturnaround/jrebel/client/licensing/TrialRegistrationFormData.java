/*
 * Holds the details a user enters to register a trial and turns them into either a URL query
 * string or a JSON object. Both forms add the same environment data at the time of the call:
 * operating system, Java version and vendor, and IDE and core versions from the client settings.
 * preFilled fills the names from the operating-system user, leaves the other fields blank and
 * takes the installation id from the current licensing object. The id and the registration source
 * can be changed after construction; the entered fields cannot.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class TrialRegistrationFormData {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TrialRegistrationFormData.class);

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;

  private String installationGuid;
  /**
   * Set and read through its accessors but not written by toString or toJson.
   */
  private String registeredVia;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * Missing OS names become "", so only non-null strings reach the form; email, phone and company
   * always start empty and fail isDataValidForRegistration until filled.
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser user = OsUser.getCached();
    return new TrialRegistrationFormData(
        user.getFirstName() != null ? user.getFirstName() : "",
        user.getLastName() != null ? user.getLastName() : "",
        "",
        "",
        "",
        Watcher.getInstance().getLicensing().getGuid());
  }

  private static String toUrl(String str) {
    // A null stays null, so the query string shows the literal text "null" for that field.
    if (str == null) return null;
    try {
      // Form-style encoding: "a b&c" becomes "a+b%26c".
      return URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      log.error("Failed to encode {}", str, ex);
      // On failure the raw string is used unencoded.
      return str;
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // The result starts with "?" so it can be appended directly to a base URL.
    result.append("?referer_url=IDE");
    result.append("&email=").append(toUrl(email));
    result.append("&first_name=").append(toUrl(firstName));
    result.append("&last_name=").append(toUrl(lastName));
    result.append("&phone=").append(toUrl(phone));
    result.append("&organization=").append(toUrl(company));
    result.append("&output_format=json");
    // client_os and os.name below carry the same system property.
    result.append("&client_os=").append(toUrl(System.getProperty("os.name")));
    result.append("&guid=").append(toUrl(installationGuid));

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.append("&jrebel-version=").append(toUrl(settings.getCoreVersion()));
    result.append("&ide=").append(toUrl(settings.getIdeName()));
    result.append("&ide-product=").append(toUrl(settings.getIdeProduct()));
    result.append("&ide-version=").append(toUrl(settings.getIdeVersion()));

    result.append("&jvm.version=").append(toUrl(System.getProperty("java.version")));
    result.append("&jvm.vendor=").append(toUrl(System.getProperty("java.vendor")));
    result.append("&os.name=").append(toUrl(System.getProperty("os.name")));
    return result.toString();
  }

  public JSONObject toJson() {
    // Uses the same keys as toString but with raw, unencoded values.
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("referer_url", "IDE");
    // org.json's put removes the key for a null value, so null fields are left out of the object.
    jsonObject.put("email", email);
    jsonObject.put("first_name", firstName);
    jsonObject.put("last_name", lastName);
    jsonObject.put("phone", phone);
    jsonObject.put("organization", company);
    jsonObject.put("output_format", "json");
    jsonObject.put("client_os", System.getProperty("os.name"));
    jsonObject.put("guid", installationGuid);
    //IDE settings
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    jsonObject.put("jrebel-version", settings.getCoreVersion());
    jsonObject.put("ide", settings.getIdeName());
    jsonObject.put("ide-product", settings.getIdeProduct());
    jsonObject.put("ide-version", settings.getIdeVersion());
    //JVM properties
    jsonObject.put("jvm.version", System.getProperty("java.version"));
    jsonObject.put("jvm.vendor", System.getProperty("java.vendor"));
    jsonObject.put("os.name", System.getProperty("os.name"));
    return jsonObject;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getCompany() {
    return company;
  }

  public void setGuid(String guid) {
    this.installationGuid = guid;
  }

  public void setRegisteredVia(String value) {
    this.registeredVia = value;
  }

  @Nullable
  public String getRegisteredVia() {
    return this.registeredVia;
  }

  /**
   * Phone is not required; the other four fields must be non-null and non-empty.
   */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNotEmpty(firstName) &&
        StringUtils.isNotEmpty(lastName) &&
        StringUtils.isNotEmpty(email) &&
        StringUtils.isNotEmpty(company);
  }
}
