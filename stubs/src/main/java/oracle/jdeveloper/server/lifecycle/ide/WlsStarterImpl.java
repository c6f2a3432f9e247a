package oracle.jdeveloper.server.lifecycle.ide;

/** Stand-in for JDeveloper's WlsStarterImpl: the integrated WebLogic server's starter. */
public class WlsStarterImpl {
  private final WlsAdmin wlsAdmin;

  public WlsStarterImpl(WlsAdmin wlsAdmin) {
    this.wlsAdmin = wlsAdmin;
  }

  public WlsAdmin getWlsAdmin() {
    return wlsAdmin;
  }
}
