package org.zeroturnaround.javarebel.remoting;

import java.security.PrivilegedAction;

/**
 * Hands out the agent's RemotingIntegration, the handler of the IDE's remoting requests.
 */
public class RemotingIntegrationFactory {

    private static final RemotingIntegration INSTANCE;

    static {
        RemotingIntegration instance = null;
        try {
            Class integrationClass = Class.forName("com.talnolio.javarebel.remoting.RemotingIntegrationImpl");

            instance = (RemotingIntegration) integrationClass.newInstance();
        } catch (ClassNotFoundException e) {
            //do nothing, the implementation class is missing
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        if (instance == null) {
            //fallback if the implementation does not exist: no request is a remoting one
            instance = new RemotingIntegration() {
                @Override
                public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
                    return false;
                }

                @Override
                public void registerSapAuthURLProvider(PrivilegedAction<String> sapUrlPropvider) {
                }

                @Override
                public String getSapAuthURL() {
                    return null;
                }
            };
        }
        INSTANCE = instance;
    }

    public static RemotingIntegration getInstance() {
        return INSTANCE;
    }

}
