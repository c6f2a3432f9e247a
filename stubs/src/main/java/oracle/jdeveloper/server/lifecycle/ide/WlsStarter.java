package oracle.jdeveloper.server.lifecycle.ide;

import oracle.ide.runner.Starter;

/** Stand-in for JDeveloper's WlsStarter: starts or stops the integrated WebLogic server through its delegate. */
public class WlsStarter extends Starter {
  private final WlsStarterImpl delegate;

  public WlsStarter(WlsStarterImpl delegate) {
    this.delegate = delegate;
  }
}
