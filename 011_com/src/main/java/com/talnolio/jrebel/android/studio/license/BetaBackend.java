/*
 * Requests a trial license over HTTP through a Retrofit REST adapter and streams the response body
 * into a target file. requestTrialLicense calls the endpoint, and writeLicense checks that the
 * target can be written before copying. On any failure the target file is deleted and the error is
 * turned into an ActivationException. For HTTP 400 and 403 responses, the JSON error body is
 * parsed into field-specific reasons and readable messages.
 */
package com.talnolio.jrebel.android.studio.license;

import com.google.gson.Gson;
import com.talnolio.jrebel.android.LicenseBackend;
import com.talnolio.jrebel.android.FileHelper;
import com.talnolio.jrebel.android.StreamHelper;
import com.talnolio.jrebel.android.Logging;
import com.talnolio.jrebel.android.studio.json.TrialErrorResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class BetaBackend implements LicenseBackend {
    private static final Logger LOG = Logging.getLogger(BetaBackend.class);
    private static final Gson GSON = new Gson();

    /**
     * Retrofit generates the implementation. The arguments become query parameters, and the raw
     * Response is returned so the body can be streamed into a file.
     */
    public interface Endpoint {
        @GET("/registrations/add-jra-evaluation.php")
        Response getTrialLicense(@Query("first_name") String firstName, @Query("last_name") String lastName, @Query("email") String email, @Query("registered_via") String registeredVia);
    }

    /**
     * toString returns the base URL, which the constructor passes to the adapter as its endpoint.
     */
    public enum ApiEnvironment {
        PROD("https://licensing.example/public/api");

        private String baseUrl;

        ApiEnvironment(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public String toString() {
            return baseUrl;
        }
    }

    private Endpoint endpoint;

    public BetaBackend(ApiEnvironment environment) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(environment.toString()).build();
        endpoint = adapter.create(Endpoint.class);
    }

    @Override
    public void requestTrialLicense(String email, String firstName, String lastName, File toFile) throws ActivationException {
        LOG.d("Fetching trial license");
        try {
            // The endpoint takes the first name, last name and email in that order, unlike this
            // method's parameters, which start with email.
            Response resp = endpoint.getTrialLicense(firstName, lastName, email, "Android Studio");
            writeLicense(toFile, resp);
            LOG.b("Trial license written to {}", toFile);
        } catch (Exception e) {
            // HTTP errors are logged as a one-line message; every other failure is logged with its
            // stack trace.
            if (e instanceof RetrofitError && ((RetrofitError) e).getKind() == RetrofitError.Kind.HTTP) {
                LOG.e("License fetch failed: {}", e.toString());
            } else {
                LOG.c("License fetch failed", e);
            }
            // Deletes any partially written file, so a failed attempt does not leave a license
            // file behind.
            FileHelper.delete(toFile);
            // Only Retrofit errors get a specific reason; local failures such as write errors
            // become UNEXPECTED.
            if (e instanceof RetrofitError) {
                throw toActivationException((RetrofitError) e);
            } else {
                throw new ActivationException(e);
            }

        }
    }

    private static void writeLicense(File targetFile, Response response) throws IOException {
        // The stream is closed in the finally block even when ensureWritable or the copy throws.
        InputStream in = response.getBody().in();
        try {
            ensureWritable(targetFile);
            FileHelper.copy(in, targetFile);
        } finally {
            in.close();
        }
    }

    /**
     * An existing file must be writable. Otherwise its parent folder must be writable, or it must
     * be possible to create that folder; each case fails with its own message.
     */
    private static void ensureWritable(File target) throws LocalIOException {
        if (target.exists()) {
            if (!target.canWrite()) {
                throw new LocalIOException("Cannot write " + target);
            }
        } else {
            File targetFolder = target.getParentFile();
            if (targetFolder.exists()) {
                if (!targetFolder.canWrite()) {
                    throw new LocalIOException("Cannot write into " + targetFolder);
                }
            } else {
                if (!targetFolder.mkdirs()) {
                    throw new LocalIOException("Cannot create folder " + targetFolder);
                }
            }
        }
    }

    private ActivationException toActivationException(RetrofitError retrofitError) {
        switch (retrofitError.getKind()) {
            case HTTP:
                String trialLicenseResponse;
                try {
                    // Reads the error body once into a string, so both status branches can parse
                    // it; if reading fails, the result is UNEXPECTED.
                    trialLicenseResponse = StreamHelper.readString(retrofitError.getResponse().getBody().in());
                    LOG.e("trial license resp: {}", trialLicenseResponse);
                } catch (IOException e) {
                    return new ActivationException(e);
                }
                switch (retrofitError.getResponse().getStatus()) {
                    // A 400 response maps to the first recognized field error; a body without one
                    // becomes UNEXPECTED with the message "Validation failed".
                    case 400:
                        ActivationException failure = validationFailure(trialLicenseResponse);
                        if (failure != null) {
                            return failure;
                        }
                        return new ActivationException(new IOException("Validation failed"));
                    // A 403 response is always ALREADY_TRIALED, but it reuses a field error's
                    // message when the body has one.
                    case 403:
                        failure = validationFailure(trialLicenseResponse);
                        if (failure != null) {
                            return new ActivationException(ActivationException.ActivationReason.ALREADY_TRIALED, failure.getMessage());
                        }
                        return new ActivationException(ActivationException.ActivationReason.ALREADY_TRIALED, "Email is already used");
                    default:
                        return new ActivationException(new IOException("Unexpected status code=" + retrofitError.getResponse().getStatus()));
                }
            // A network failure is always wrapped as an IOException cause. A non-IO cause is first
            // wrapped in a new IOException.
            case NETWORK:
                Throwable cause = retrofitError.getCause();
                if (cause instanceof IOException) {
                    return new ActivationException((IOException) cause);
                }
                return new ActivationException(new IOException(cause));
            // Any other kind of Retrofit error is wrapped directly as UNEXPECTED.
            default:
                return new ActivationException(retrofitError);
        }
    }

    /**
     * Returns null for a null body, a response without an errors map, or one with no recognized
     * key. Otherwise the first recognized key in map iteration order wins; for example,
     * {"errors":{"email":"required"}} yields EMAIL_INVALID with the message "Email is required".
     */
    private ActivationException validationFailure(String json) {
        if (json == null) {
            return null;
        }
        TrialErrorResponse resp = GSON.fromJson(json, TrialErrorResponse.class);
        if (resp.errors == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : resp.errors.entrySet()) {
            if (entry.getKey().equals("first_name")) {
                return new ActivationException(ActivationException.ActivationReason.FIRST_NAME_INVALID, describeFieldError("First name", entry.getValue()));
            } else if (entry.getKey().equals("last_name")) {
                return new ActivationException(ActivationException.ActivationReason.LAST_NAME_INVALID, describeFieldError("Last name", entry.getValue()));
            } else if (entry.getKey().equals("email")) {
                return new ActivationException(ActivationException.ActivationReason.EMAIL_INVALID, describeFieldError("Email", entry.getValue()));
            }
        }
        return null;
    }

    /**
     * The "required; " prefix is checked first, because the bare "required" check would also match
     * it. For example, "required; Enter a valid address" becomes "Enter a valid address",
     * "required" for the last name becomes "Last name is required", and any other text passes
     * through unchanged.
     */
    private String describeFieldError(String fieldName, String errorString) {
        if (errorString.startsWith("required; ")) {
            return errorString.substring("required; ".length());
        } else if (errorString.startsWith("required")) {
            return String.format("%s is required", fieldName);
        } else {
            return errorString;
        }
    }
}
