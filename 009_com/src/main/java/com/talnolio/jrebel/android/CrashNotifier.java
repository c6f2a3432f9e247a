/*
 * Reports failures to the IDE. Error and failure callbacks both go to notifyIde, which unwraps
 * execution exceptions to classify the cause. License limitations send their details, and causes
 * without a user message send a full stack trace. A cause that has a user message is not reported,
 * and failures while notifying are only logged.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.ide.spi.IdeEndpoint;
import com.zt.jrebel.android.license.limit.LicenseLimitationException;

import java.net.HttpURLConnection;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class CrashNotifier extends NoOpListener {

  private static final Logger LOG = LoggerFactory.getLogger(CrashNotifier.class);

  private final IdeEndpoint ide;

  public CrashNotifier(IdeEndpoint ide) {
    this.ide = ide;
  }

  @Override
  public final void onError(Throwable throwable) {
    notifyIde(throwable);
  }

  @Override
  public final void onFailure(Throwable throwable) {
    notifyIde(throwable);
  }

  private void notifyIde(Throwable failure) {
    Throwable cause = ExceptionMessages.unwrapExecutionException(failure);
    if (cause instanceof LicenseLimitationException) {
      LicenseLimitationException exception = (LicenseLimitationException) cause;
      try {
        ide.notifyLicenseLimitation(exception.details);
      } catch (Exception e) {
        LOG.error("Could not notify the IDE that the service has stopped.", e);
      }
    } else if (ExceptionMessages.userMessage(cause) == null) {
      // The stack trace sent is that of the original failure, not of the unwrapped cause.
      try {
        try {
          ide.notifyCrash(ExceptionUtils.getStackTrace(failure));
        } catch (RetrofitError error) {
          int statusCode = error.getResponse().getStatus();
          // For a status of 400 or above, a short message with the status and reason is sent
          // instead. Lower statuses are rethrown and end in the outer catch, which only logs them.
          if (HttpURLConnection.HTTP_BAD_REQUEST <= statusCode) {
            LOG.error("Could not notify IDE about a crash with stacktraces.", error);
            ide.notifyCrash(String.format(
                "IDE crash notification endpoint responded with http status code \"%d\", reason: \"%s\".",
                statusCode, error.getResponse().getReason()));
          } else {
            throw error;
          }
        }
      } catch (Exception e) {
        LOG.error("Could not notify the IDE that the service has failed.", e);
      }
    }
  }
}
