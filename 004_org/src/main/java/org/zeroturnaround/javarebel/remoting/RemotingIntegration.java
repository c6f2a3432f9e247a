package org.zeroturnaround.javarebel.remoting;

import java.security.PrivilegedAction;

/**
 * Entry point for remoting requests, also holding the provider registered through
 * registerSapAuthURLProvider.
 */
public interface RemotingIntegration {

  /**
   * Handle remoting request.
   * @return true if request is handled and don't pass it anymore
   */
  boolean handle(RemotingRequestFacade request, RemotingResponseFacade response);

  void registerSapAuthURLProvider(PrivilegedAction<String> sapUrlPropvider);

  String getSapAuthURL();

}
