/*
 * Lets an IDE plugin supply configuration saving, logging, exceptions and settings through the
 * static instance field. Until that field is set, getInstance returns a fresh JRebelSmartWrapper.
 * The wrapper reads the field by reflection on each call and forwards to it once it is present, so
 * callers that fetch the adapter early, such as static log fields, still reach the plugin later.
 * With no plugin adapter, the wrapper drops saves and returns fixed standalone settings.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.jrebel.ide.common.CoreType;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * This class allows IDE plugin to configure jrebel-client core.
 * It is a bridge between jrebel-client core and IDE plugin.
 */
public abstract class JRebelClientAdapter {

  /**
   * Only getClientSettings, asyncSaveConfiguration and toString delegate; getLogger, newException
   * and isSetupGuideOpened keep the base defaults even after a plugin adapter is installed.
   */
  private static final class JRebelSmartWrapper extends JRebelClientAdapter {
    private final Field instanceField;

    private JRebelSmartWrapper() throws Exception {
      // Looks the field up by name, so renaming instance makes construction throw and getInstance
      // raise an Error.
      this.instanceField = JRebelClientAdapter.class.getDeclaredField("instance");
    }

    private @Nullable JRebelClientAdapter getCurrentInstance() {
      try {
        instanceField.setAccessible(true);
        // The field is static, so the target object is null; the result stays null until a plugin
        // assigns instance.
        return (JRebelClientAdapter) instanceField.get(null);
      } catch (Exception ex) {
        // Failures are printed and then treated as a missing adapter, so callers fall back rather
        // than fail.
        ex.printStackTrace();
      }
      return null;
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      final JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }

    @Override
    public @NotNull JRebelClientSettings getClientSettings() {
      final JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getClientSettings();
      }
      // Fallback settings: LEGACY core, STANDALONE product, no proxy, empty IDE name, sync on
      // build NOT_SUPPORTED, null versions and agent data, and a Griffin switch that does nothing.
      return new JRebelClientSettings() {
        @Override
        public @NotNull CoreType getCoreType() {
          return CoreType.LEGACY;
        }

        @Override
        public String getCoreVersion() {
          return null;
        }

        @Override
        public String getIdePluginVersion() {
          return null;
        }

        @Override
        public @NotNull String getIdeName() {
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
        public @NotNull Product getProduct() {
          return Product.STANDALONE;
        }

        @Override
        public @Nullable AgentSelection getAgentSelection() {
          return null;
        }

        @Override
        protected void switchJRebelClientToGriffinImpl() {}

        @Override
        public @Nullable String getExternalAgentPath() {
          return null;
        }

        @Override
        public @NotNull SyncOnBuildState isRemoteSyncOnBuild() {
          return SyncOnBuildState.NOT_SUPPORTED;
        }
      };
    }

    @Override
    public String toString() {
      return JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']';
    }
  }

  protected volatile static JRebelClientAdapter instance = null;

  public static JRebelClientAdapter getInstance() {
    try {
      // The wrapper is not stored, so each call made while instance is null builds a new one.
      return instance == null ? new JRebelSmartWrapper() : instance;
    } catch (Exception ex) {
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

  public abstract @NotNull JRebelClientSettings getClientSettings();

  public boolean isSetupGuideOpened() {
    return false;
  }
}
