package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.EnvironmentConf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The trial registration service: registers a trial for the user's details and activates the trial licence it sends.
 * Its address is the active environment's headless URL (rebel.profile.production.headless.url).
 */
public class HeadlessTrialAPI {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HeadlessTrialAPI.class);

  public static final String JREBEL_ONLINE_REGISTRATION = EnvironmentConf.getActiveEnvironment().getHeadlessUrl() + "/trial/jrebel";

  public static final String JREBEL_OFFLINE_REGISTRATION = EnvironmentConf.getActiveEnvironment().getZeroturnaroundComUrl() + "/register-jrebel";

  /** Whether the registration service answers its ping. */
  public static boolean isTrialRegistrationAvailable() {
    try {
      return Long.valueOf(0).equals(getApiJsonResponse(JREBEL_ONLINE_REGISTRATION + "?ping").get("status"));
    } catch (Exception e) {
      log.debug("Trial registration not available: {}", e.getMessage());
      return false;
    }
  }

  public LicensingStatus registerTrial(TrialRegistrationFormData data, Licensing licensing, JRebelLicensing jrebelLicensing) {
    String registeredVia = data.getRegisteredVia();
    String url = JREBEL_ONLINE_REGISTRATION + data + (registeredVia != null ? "&registered_via=" + registeredVia : "");
    return jrebelLicensing.doActivationAction(requestUrl -> {
      JSONObject response;
      try {
        response = getApiJsonResponse(requestUrl);
      } catch (Exception e) {
        throw new Licensing.ActivationException(3, e, new LicensingMessage(e.getMessage()));
      }
      Object token = response.get("content");
      if (!Long.valueOf(0).equals(response.get("status")) || !(token instanceof String)) {
        log.debug("Trial registration refused: {}", response.toJSONString());
        throw new Licensing.ActivationException(3, null, new LicensingMessage(String.valueOf(response.get("content"))));
      }
      return licensing.activateFromKey((String) token, null);
    }, url);
  }

  private static JSONObject getApiJsonResponse(String url) throws IOException {
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      return client.execute(new HttpGet(url), response -> {
        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        if (response.getCode() != 200) {
          JSONObject result = new JSONObject();
          result.put("status", (long) response.getCode());
          result.put("content", response.getReasonPhrase());
          return result;
        }
        return (JSONObject) JSONValue.parse(body);
      });
    }
  }
}
