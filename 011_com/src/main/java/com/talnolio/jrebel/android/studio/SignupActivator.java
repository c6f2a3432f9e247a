package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.zt.jrebel.android.license.signup.SignupEndpoint;
import com.zt.jrebel.android.license.signup.SignupErrorResponse;
import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs up for a trial (or the free edition) with the form's details: the sign-up endpoint answers with a license,
 * which is checked and installed as a license file is; an error answer is shown as the refusal.
 * The endpoint is the setting jrebel.android.signup.url.
 */
public class SignupActivator implements Activator<ActivationData> {

  private final SignupEndpoint endpoint;
  private final String licenseType;
  private final LicenseFileActivator installer;

  public SignupActivator(String licenseType, LicenseFileActivator installer) {
    this(new RestAdapter.Builder()
        .setEndpoint(System.getProperty("jrebel.android.signup.url", "https://vendor.example"))
        .build().create(SignupEndpoint.class), licenseType, installer);
  }

  SignupActivator(SignupEndpoint endpoint, String licenseType, LicenseFileActivator installer) {
    this.endpoint = endpoint;
    this.licenseType = licenseType;
    this.installer = installer;
  }

  @Override
  public ActivationMethod getType() {
    return ActivationMethod.SIGNUP;
  }

  /** The form's fields come in its order: first name, last name, company, e-mail, phone. */
  @Override
  public void activate(ActivationData form, DialogKind dialogKind) throws ActivationException {
    Response response;
    try {
      response = endpoint.getTrialLicense(licenseType, TrialSettingsProvider.currentVersion.getCode(),
          form.activationUrl, form.userEmail, form.licenseType, form.licensee, form.serverUrl, dialogKind.name());
    } catch (RetrofitError e) {
      throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, describe(e));
    }
    try (InputStream in = response.getBody().in()) {
      installer.install(IOUtils.toByteArray(in));
    } catch (IOException e) {
      throw new ActivationException(e);
    }
  }

  private static String describe(RetrofitError e) {
    if (e.getResponse() == null || e.getResponse().getBody() == null) {
      return "Sign-up failed: " + e.getMessage();
    }
    try (InputStream in = e.getResponse().getBody().in()) {
      SignupErrorResponse error = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), SignupErrorResponse.class);
      return error != null && error.content != null ? error.content : "Sign-up refused (HTTP " + e.getResponse().getStatus() + ")";
    } catch (Exception ignored) {
      return "Sign-up refused (HTTP " + e.getResponse().getStatus() + ")";
    }
  }
}
