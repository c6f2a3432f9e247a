/*
 * Entry point through which client code reaches the host-side adapter. A concrete subclass is
 * published in the static instance field. getInstance returns that adapter, or a new
 * JRebelSmartWrapper when none is set. The wrapper reads the field on every call, so it starts
 * forwarding once an adapter is set. Until then, saving configuration does nothing and
 * getClientSettings returns fixed placeholder settings for a standalone product.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.NoProxyProvider;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebelClientAdapter {

  /**
   * Volatile so that an adapter published by one thread is seen by getInstance and by wrappers
   * running on other threads.
   */
  protected static volatile JRebelClientAdapter instance;

  /**
   * Smart implementation of {@link JRebelClientAdapter} that passes calls to the active {@link JRebelClientAdapter#instance}.
   */
  private static final class JRebelSmartWrapper extends JRebelClientAdapter {

    private JRebelSmartWrapper() throws Exception {
    }

    /**
     * Read on each call rather than captured at construction, so a wrapper obtained before any
     * adapter existed later forwards to it.
     */
    private JRebelClientAdapter getCurrentInstance() {
      return instance;
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      // Copied to a local so the null check and the call use the same adapter even if the field
      // changes in between.
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }

    @Override
    @NotNull
    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getClientSettings();
      }

      // No adapter set yet. Return dummy settings.
      return new JRebelClientSettings() {
        @Override
        public String getCoreVersion() {
          return null;
        }

        @Override
        public String getIdePluginVersion() {
          return null;
        }

        @Override
        @NotNull
        public String getIdeName() {
          return "";
        }

        @Override
        public String getIdeProduct() {
          return null;
        }

        @Override
        public String getIdePlatformVersion() {
          return null;
        }

        @Override
        public ProxyProvider getProxyProvider() {
          return new NoProxyProvider();
        }

        @Override
        public String getIdeVersion() {
          return null;
        }

        @Override
        @NotNull
        public Product getProduct () {
          return Product.STANDALONE;
        }

        @Override
        public AgentSelection getAgentSelection() {
          return null;
        }

        // Empty, so switchJRebelClientToGriffin has no effect while no adapter is set.
        @Override
        protected void switchJRebelClientToGriffinImpl() {

        }

        @Override
        public String getExternalAgentPath() {
          return null;
        }

        @Override
        @NotNull
        public SyncOnBuildState isRemoteSyncOnBuild() {
          return SyncOnBuildState.NOT_SUPPORTED;
        }
      };
    }

    @Override
    public String toString () {
      return JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']';
    }
  }

  public static JRebelClientAdapter getInstance() {
    try {
      // No wrapper is cached: each call made while the field is null builds a new one, and all of
      // them forward to the same field.
      return instance == null
             ? new JRebelSmartWrapper()
             : instance;
    } catch (Exception ex) {
      // The wrapper constructor declares Exception, so a failure surfaces as an Error instead of a
      // null return.
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
    }
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }
  public Exception newException(String message) {
    return new Exception(message);
  }
  
  public abstract JRebelClientSettings getClientSettings();

  /**
   * @return {@code true} if the setup guide panel is already opened in the IDE.
   */
  public boolean isSetupGuideOpened() {
    return false;
  }
}
