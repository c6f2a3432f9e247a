/*
 * Locates JRebel's per-user directory and its jrebel.properties, reads the stats interval from
 * that file, and offers null-tolerant equality plus localhost checks. findJRebelProperties tries
 * ~/.jrebel/jrebel.properties first, then conf/jrebel.properties beside the configured JRebel
 * path, and as a last resort creates an empty file in the user directory. getJRebelStatsTime
 * passes that result to getStatsTime, which falls back to 146 on any failure. isUrlOnLocalhost
 * parses a URL and hands its host to isLocalhost.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.diagnostic.Logger;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Properties;

public class Util {

	private static final Logger log = Logger.getInstance("#com.talnolio.javarebel.idea.plugin.Util");
	
	public static File findJRebelPropertiesDir() {
		String userHome = System.getProperty("user.home");
		return new File(userHome, ".jrebel");
	}
	
	/**
	 * Just return the directory where our jrebel instance is (to find metadata from)
	 */
	public static File findJRebelMetadataDir() {
              // Takes the parent of the configured JRebel path; getParentFile returns null when
              // that path has no parent component.
              String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
              File jrebelPath = new File(rebelPath);
              File libPath = jrebelPath.getParentFile();

		return libPath;
	}
	
	public static File ensureJRebelPropertiesDir() {
		File rebelUserDir = findJRebelPropertiesDir();

		if (!rebelUserDir.exists()) {
			// Only the .jrebel directory itself is created, not missing parents, and the File is
			// returned either way.
			rebelUserDir.mkdir();
		}

		return rebelUserDir;
	}

	public static File findJRebelProperties() {
		File userJRebelDir = findJRebelPropertiesDir();
		File userJRebelProps = new File(userJRebelDir, "jrebel.properties");

		// The user-level file takes precedence over the one shipped next to JRebel.
		if (userJRebelProps.exists()) {
			return userJRebelProps;
		}


              // Second candidate: with a configured path of /opt/jrebel/jrebel.jar this checks
              // /opt/jrebel/conf/jrebel.properties.
              File jrebelFile = new File(JRebelSettingsComponent.getInstance().getRebelPath());
              File jrebelDir = jrebelFile.getParentFile();
              File confDir = new File(jrebelDir, "conf");

              File jrebelProps = new File(confDir, "jrebel.properties");

              if (jrebelProps.exists()) {
                  return jrebelProps;
              }
		
		// The directory must exist before createNewFile, which otherwise throws IOException.
		ensureJRebelPropertiesDir();
		
		try {
			// createNewFile returns false if the file already exists, and an IOException also
			// falls through, so both cases end with null.
			if(userJRebelProps.createNewFile() && userJRebelProps.canWrite())
				return userJRebelProps;		
		} catch (IOException e) {
		}
		
		return null;
	}
	
	public static int getJRebelStatsTime() {
		File f = findJRebelProperties();

		return getStatsTime(f);
	}

	/**
	 * f can be null when findJRebelProperties finds nothing; FileInputStream then throws
	 * NullPointerException, which is caught and yields 146.
	 */
	public static int getStatsTime(File f) {
		Properties p = new Properties();
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			p.load(fis);
			// A missing key gives the default 146, while a non-numeric value throws
			// NumberFormatException and is caught below.
			return Integer.parseInt(p.getProperty("rebel.stats.time", String.valueOf(146)));
		} catch(Exception e) {
			log.info("JRebel: Failed to read rebel.stats.time parameter from file: " + f);
		} finally {
                       if (fis != null) {
                               try {
                                       fis.close();
                               } catch (IOException e) {
                                       e.printStackTrace();
                               }
                       }
               }
		
		// Reached only after an exception.
		return 146;
	}
	
    /**
     * Both null, or the same reference, gives true; a null first argument with a non-null second
     * gives false; otherwise first.equals decides.
     */
    public static boolean equals(Object first, Object second) {
        if (first == second)
        	return true;
        
        if (first != null && first.equals(second)) 
        	return true;
      
        return false;
    }    
    
    public static boolean isUrlOnLocalhost(String url) {
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return isLocalhost(parsedUrl.getHost());
    }

    public static boolean isLocalhost(final String host) {
        try {
          // getByName may perform a DNS lookup; an unresolvable host throws UnknownHostException,
          // which ends in false.
          final InetAddress addr = InetAddress.getByName(host);

          // Check if the address is a valid special local or loop back
          if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
          }
          
          // Check if the address is defined on any interface
          return (NetworkInterface.getByInetAddress(addr) != null);
        } catch (final Exception e) {
        }
        return false;
      }

}
