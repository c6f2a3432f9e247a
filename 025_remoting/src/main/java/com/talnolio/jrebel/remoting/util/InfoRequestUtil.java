package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerStatus;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.requests.InfoRequest;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Updating remote server information 'upon addition' and in general.
 */
public class InfoRequestUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(InfoRequestUtil.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(InfoRequestUtil.class);

  private static final String MSG_SUCCESSFUL = "Connection successful.";
  private static final String MSG_UNKNOWN_ERROR = "Unexpected error.";
  private static final String MSG_HTTP_AUTH_FAIL = "HTTP authentication failed.";
  private static final String MSG_PROXY_AUTH_FAIL = "Proxy authentication failed.";
  private static final String MSG_INCORRECT_PASSWORD = "Incorrect password.";
  private static final String MSG_NETWORK_FAILURE = "Network connection failed.";
  private static final String MSG_TIMEOUT = "Connection timed out.";

  /**
   * A thread is created for the request. We wait for some time and if the request has not finished up till the moment, 
   * we show a progress window.
   */
  private final ExecutorService testConnectionExecutor = ExecutorUtil.newSingleThreadExecutor("rebel-inforequest-conn-%d");
  private final ExecutorService progressWindowExecutor = ExecutorUtil.newSingleThreadExecutor("rebel-inforequest-progress-%d");

  private final RemotingContext context;
  private final RemoteServerConfiguration original;
  private final RemoteServerConfiguration server;
  private final Listener listener;
  /**
   * Written by the validation thread and polled by the progress thread, hence volatile. It is
   * cleared in the finally block, whatever the outcome.
   */
  private volatile boolean running = true;

  private InfoRequestUtil(RemotingContext context, RemoteServerConfiguration original,
                          RemoteServerConfiguration server, Listener listener) {
    this.context = context;
    this.original = original;
    this.server = server;
    this.listener = listener;
  }

  public interface Listener {
    /**
     * @param message      error message / success message
     * @param success      whether message is success (true) or error (false)
     * @param dismissable  whether message can be dismissed (cancelled)
     */
    void onResponse(String message, boolean success, boolean dismissable);
  }

  public static void checkConnection(RemotingContext context, RemoteServerConfiguration original,
                                     RemoteServerConfiguration server, Listener listener) {
    // A new instance per call keeps the running flag and both executors private to this one check.
    new InfoRequestUtil(context, original, server, listener).checkConnectionInternal();
  }

  /**
   * Checks a server that is not in the server list yet, with this IDE's remoting services.
   */
  public static void checkConnection(RemoteServerConfiguration server, Listener listener) {
    // A null original means there is no stored configuration whose status should be updated
    // afterwards.
    checkConnection(IdeRemoting.getInstance(), null, server, listener);
  }

  private void checkConnectionInternal() {
    testConnectionExecutor.submit(new ValidationTask());
    // The executor is shut down after the task is queued, so the task still runs and the thread
    // ends once it finishes.
    testConnectionExecutor.shutdown();
  }


  /**
   * Checks connection to remote server and validates 'connection properties' - authentication, encryption etc.
   */
  protected class ValidationTask implements Runnable {

    @Override
    public void run() {
      log.info("Validating connection to remote server: {}", server);

      // schedule start of progress function
      scheduleShowingProgress();

      try {
        log.debug("Starting to make request");
        // Any failure here, including a missing response, falls into the handlers below. The
        // server status is then reset with a null version.
        Map<?, ?> info = new InfoRequest(server).submit();
        log.debug("responce content: {}", info);

        // The status is derived from the reported agent version. Without a "jrebel-version" entry,
        // null is passed.
        RemoteServerStatus.pickStatus(server, (String) info.get("jrebel-version"));
        onSuccess(MSG_SUCCESSFUL);
      } catch (Exception e) {
        RemoteServerStatus.pickStatus(server, null);
        log.debug("Got exception: {}", e.getMessage(), e);
        // Errors that cannot be mapped to a specific message are reported to the listener as a
        // generic error.
        if (!handleRemotingException(e)) {
          log.error("Error validating connection to remote server: " + e.getMessage(), e);
          consoleLog.error("Validating remote server connection failed with reason: {}: {}", e.getClass().getName(), e.getMessage());
          onError(MSG_UNKNOWN_ERROR);
        }
      } catch (Throwable e) {
        RemoteServerStatus.pickStatus(server, null);
        log.error("Unexpected error", e);
      } finally {
        running = false;
        log.debug("Completed request against {}", server);
      }

      boolean persistRequired = false;
      // update real configuration if we are running disposable configuration instance
      if (original != null && original.getUrl() != null && original.getUrl().equals(server.getUrl())) {
        if (original.setStatus(server.getStatus())) {
          persistRequired = true;
        }
      }
      // if we had to change something then we ask to persist them
      if (persistRequired) {
        // Persisting happens only when setStatus reports a change, which avoids needless writes.
        context.getConfigurations().syncEnabledChanged();
      }
      // if original is empty we change it's state
      if (original != null && original.getId() == null && original.getUrl() == null) {
        original.setStatus(server.getStatus());
      }
    }
  }

  /**
   * Handle error from validation task.
   *
   * @return true if error was handled
   */
  private boolean handleRemotingException(Throwable e) {
    // Only RemotingException is interpreted. For other error codes only its direct cause is
    // inspected, one level deep.
    if (e instanceof RemotingException) {
      RemotingException re = (RemotingException) e;
      if (isPasswordError(re)) {
        onError(MSG_INCORRECT_PASSWORD);
        return true;
      } else if (re.getErrorCode().equals(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED)) {
        onError(MSG_HTTP_AUTH_FAIL);
        return true;
      } else if (re.getErrorCode().equals(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED)) {
        onError(MSG_PROXY_AUTH_FAIL);
        return true;
      } else {
        if (e.getCause() != null) {
          if (handleIOException(e.getCause())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Timeouts and unreachable or unresolvable hosts get their own messages. Other IO failures
   * return false and end up as the generic error.
   */
  private boolean handleIOException(Throwable e) {
    if (e instanceof IOException) {
      if (e instanceof ConnectTimeoutException) {
        onError(MSG_TIMEOUT);
        return true;
      } else if (e instanceof HttpHostConnectException || e instanceof UnknownHostException) {
        onError(MSG_NETWORK_FAILURE);
        return true;
      }
    }
    return false;
  }

  private void onError(String message) {
    onResponse(message, false);
  }

  private void onSuccess(String message) {
    onResponse(message, true);
  }

  private void onResponse(String message, boolean success) {
    log.debug("Showing {}: {}", success ? "success" : "error", message);
    // Final results are always dismissable. Only the progress message is sent with dismissable
    // false.
    listener.onResponse(message, success, true);
  }

  private static boolean isPasswordError(RemotingException e) {
    RemotingException.ErrorCode code = e.getErrorCode();
    // These three codes all mean the credentials or the encryption settings do not match, so the
    // user is shown one message for all of them.
    return code.equals(RemotingException.ErrorCode.ERR_INCORRECT_PASSWORD) ||
           code.equals(RemotingException.ErrorCode.ERR_ENCRYPTION_NOT_ENABLED) ||
           code.equals(RemotingException.ErrorCode.ERR_AUTHORISATION_REQUIRED);
  }

  /**
   * Show "Validating remote server connection ..." if requests takes more than one second.
   */
  private void scheduleShowingProgress() {
    final String message = "Validating remote server connection ...";
    Runnable progressTask = new Runnable() {
      @Override
      public void run() {
        // Polls 10 times at 100 ms, about one second in total, so a fast request finishes without
        // the progress message ever appearing.
        for (int i = 0; i < 10; i++) {
          try {
            Thread.sleep(100);
            if (!running) {
              return;
            }
          } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            return;
          }
        }
        // Checked again after the loop so that a request finishing during the last sleep does not
        // show the progress message.
        if (running) {
          log.debug("request taking longer, showing validating connection text");
          listener.onResponse(message, true, false);
        }
      }
    };
    try {
      // this is async, does not block the main thread
      progressWindowExecutor.submit(progressTask);
      progressWindowExecutor.shutdown();
    } catch (Exception e) {
      log.error("Failed to schedule progress shower", e);
    }
  }

}
