/*
 * Holds one RemotingManager, created when the class initializes by loading an implementation class
 * by name. If that class is not on the classpath, a fallback manager is used instead. Its lookups
 * return null, its cache directory is an empty path, it ignores registered GUIDs, and it returns
 * null for the GUID set, so callers must handle these nulls.
 */
package org.zeroturnaround.javarebel.remoting;

import java.io.File;
import java.util.Set;

public class RemotingManagerFactory {

    private static final RemotingManager INSTANCE;

    static {
        RemotingManager instance = null;
        try {
            Class integrationClass = Class.forName("com.talnolio.javarebel.remoting.RemotingManagerImpl");

            instance = (RemotingManager) integrationClass.newInstance();
        } catch (ClassNotFoundException e) {
            //do nothing, the implementation class is missing
        } catch (InstantiationException e) {
            e.printStackTrace();
            // Unlike a missing class, a class that exists but cannot be instantiated aborts class
            // initialization. After that, getInstance cannot be used.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        if (instance == null) {
            //fallback if the implementation does not exist
            instance = new RemotingManager() {
                @Override
                public RemotingApp find(String projectId) {
                    return null;
                }

                @Override
                public RemotingApp findByHash(String projectHash) {
                    return null;
                }

                @Override
                public File getCacheRootDirectory() {
                    return new File("");
                }

                @Override
                public void registerDeveloperGuid(String developerGuid) {
                }

                @Override
                public Set<String> getDeveloperGuids() {
                    return null;
                }
            };
        }
        INSTANCE = instance;
    }

    public static RemotingManager getInstance() {
        return INSTANCE;
    }

}
