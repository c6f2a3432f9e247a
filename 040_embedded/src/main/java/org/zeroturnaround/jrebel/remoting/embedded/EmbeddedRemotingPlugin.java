/*
 * Plugin whose constructor starts embedded remoting, since preinit is empty and checkDependencies
 * returns false. The start is skipped during a bootstrap run, when the plugin is disabled in
 * configuration, or inside a Resin watchdog. It also defines the configuration keys that
 * EmbeddedRemoting reads for port and host.
 */
package org.zeroturnaround.jrebel.remoting.embedded;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class EmbeddedRemotingPlugin implements Plugin {

  public static final String REMOTING_PORT = "rebel.remoting_port";
  public static final String REMOTING_HOST = "rebel.remoting_host";

  public String getDescription() {
    return "Allows using JRebel on a remote machine. Requires a corresponding IDE plugin.";
  }

  public EmbeddedRemotingPlugin() {
    if ( Boolean.getBoolean( "rebel.griffin.bootstrap_run" ) ) {
      return;
    }
    if ( !ConfigurationFactory.getInstance().isPluginEnabled( getId() ) ) {
      return;
    }

    if ( ResinUtil.isNotRunningInResinWatchdog() ) {
      // starting remoting only if we are not running in resin watchdog
      EmbeddedRemoting.init();
    }

  }

  static class ResinUtil {

    static public boolean isNotRunningInResinWatchdog() {
      // The watchdog is assumed only when Resin's SystemClassLoader class is on the system
      // classpath and resin.home is unset; setting resin.home always allows remoting.
      return !hasSystemResource( "com/caucho/loader/SystemClassLoader.class" ) || System.getProperty( "resin.home" ) != null;
    }

    private static boolean hasSystemResource( String name ) {
      try {
        return ClassLoader.getSystemResource( name ) != null;
      } catch ( Throwable e ) {
        return false;
      }
    }

  }

  public void preinit() {
  }

  public boolean checkDependencies( ClassLoader classLoader, ClassResourceSource crs ) {
    return false;
  }

  public String getId() {
    return "remoting_plugin";
  }

}
