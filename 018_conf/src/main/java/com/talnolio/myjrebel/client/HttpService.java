package com.talnolio.myjrebel.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the myJRebel registration server.
 */
public class HttpService {

  private static final Log log = LogFactory.getLog(HttpService.class);

  private static final int TIMEOUT_MS = 5000;

  private final String host;
  private final int port;

  public HttpService(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * @return true if the registration server answers
   */
  public boolean pingRegistrationServer() {
    try {
      HttpURLConnection conn = open("ping");
      return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (IOException e) {
      log.info("myJRebel server at " + host + ":" + port + " is not reachable: " + e);
      return false;
    }
  }

  /**
   * Asks the server whether the token (Base64, as copied from myJRebel) activates JRebel.
   *
   * @return the server's answer, or null if the server could not be reached
   */
  public VerifyAuthenticationTokenEnvelop verifyAuthenticationToken(String authenticationTokenBase64) {
    String token = authenticationTokenBase64 == null ? "" : authenticationTokenBase64.trim();
    try {
      HttpURLConnection conn = open("verifyAuthenticationToken");
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      OutputStream out = conn.getOutputStream();
      try {
        out.write(token.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      Properties answer = new Properties();
      InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
      try {
        if (in != null) answer.load(in);
      } finally {
        IOUtils.closeQuietly(in);
      }
      return new VerifyAuthenticationTokenEnvelop(token, answer);
    } catch (IOException e) {
      log.error("Could not verify the authentication token at " + host + ":" + port, e);
      return null;
    }
  }

  private HttpURLConnection open(String path) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, "/" + path).openConnection();
    conn.setConnectTimeout(TIMEOUT_MS);
    conn.setReadTimeout(TIMEOUT_MS);
    return conn;
  }
}
