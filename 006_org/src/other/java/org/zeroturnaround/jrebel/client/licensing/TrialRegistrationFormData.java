/*
 * Builds a trial registration request from contact details the user enters plus facts about the
 * environment. preFilled fills the names from the cached OS user and the GUID from the licensing
 * CLI. isDataValidForRegistration decides whether the form can be submitted, and toString renders
 * all values as a URL query string, passing each one through toUrl.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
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
   * Null OS names become empty strings, and email, phone and company start empty, so the result
   * fails isDataValidForRegistration until the user fills in those three fields.
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser osUser = OsUser.getCached();
    return new TrialRegistrationFormData(
        osUser.getFirstName() != null ? osUser.getFirstName() : "",
        osUser.getLastName() != null ? osUser.getLastName() : "",
        "", "", "",
        new JRebelLicensingCLI().getGuid());
  }
  
  private static String toUrl(String value) {
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode (value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error("Failed to encode {}", value, e);
      return value;
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("?referer_url=IDE");
    result.append("&email=").append(toUrl(email));
    result.append("&first_name=").append(toUrl(firstName));
    result.append("&last_name=").append(toUrl(lastName));
    result.append("&phone=").append(toUrl(phone));
    result.append("&organization=").append(toUrl(company));
    result.append("&output_format=json"); // to get JSON response
    result.append("&client_os=").append(toUrl(System.getProperty("os.name"))); // to add the OS param
    result.append("&guid=").append(toUrl(installationGuid)); // GUID of the current installation
    
    // IDE and core version details are read from the adapter's client settings each time this
    // runs, not stored in this object.
    JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
    
    result.append("&jrebel-version=").append(toUrl(clientSettings.getCoreVersion())); // JRebel version
    result.append("&ide=").append(toUrl(clientSettings.getIdeName())); // IDE name
    result.append("&ide-product=").append(toUrl(clientSettings.getIdeProduct())); // IDE product
    result.append("&ide-version=").append(toUrl(clientSettings.getIdeVersion())); // IDE version

    result.append("&jvm.version=").append(toUrl(System.getProperty("java.version")));
    result.append("&jvm.vendor=").append(toUrl(System.getProperty("java.vendor")));  
    result.append("&os.name=").append(toUrl(System.getProperty("os.name")));

    return result.toString();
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

  /**
   * A value set through setRegisteredVia wins; otherwise the Eclipse optimizer is checked before
   * the IntelliJ one, so if both report a version the result is "optimizer".
   */
  @Nullable
  public String getRegisteredVia() {
    if (registeredVia != null) {
      return registeredVia;
    } else if (OptimizerUtil.getEclipseOptimizerVersion() != null) {
      return "optimizer";
    } else if (OptimizerUtil.getIntellijOptimizerVersion() != null) {
      return "optimizer-for-intellij";
    } else {
      return null;
    }
  }
  
  /**
   * Phone is not required; isNotEmpty rejects null and "" but accepts text made only of spaces.
   */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNotEmpty(firstName)
        && StringUtils.isNotEmpty(lastName)
        && StringUtils.isNotEmpty(email)
        && StringUtils.isNotEmpty(company);
  }

}
