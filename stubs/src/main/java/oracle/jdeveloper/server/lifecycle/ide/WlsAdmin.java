package oracle.jdeveloper.server.lifecycle.ide;

import java.net.URL;

/** Stand-in for JDeveloper's WlsAdmin: the WebLogic installation and domain of the integrated server. */
public class WlsAdmin {
  private final URL serverURL;
  private final URL domainHomeURL;

  public WlsAdmin(URL serverURL, URL domainHomeURL) {
    this.serverURL = serverURL;
    this.domainHomeURL = domainHomeURL;
  }

  public URL getServerURL() {
    return serverURL;
  }

  public URL getDomainHomeURL() {
    return domainHomeURL;
  }
}
