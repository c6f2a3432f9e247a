/*
 * Runs the license query as a child java process, waits for it to write licensing.info into the
 * install directory, and loads that file into a LicenseStatus. executeLicenseQuery must run before
 * loadQueryResults. queryLicenseInfo runs both and turns any failure into a logged error and a
 * LicenseStatus built without properties.
 */
package com.talnolio.jrebel.conf.util;

import com.talnolio.jrebel.conf.Constants;
import com.talnolio.jrebel.conf.model.LicenseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseQueryHelper implements Constants {
    private static final Log log = LogFactory.getLog(LicenseQueryHelper.class);
    
    public static LicenseStatus queryLicenseInfo() {
        try {
            executeLicenseQuery();
            Properties properties = loadQueryResults();
            LicenseStatus result = new LicenseStatus(properties);
            return result;

        } catch(Exception e) {
            log.error("License info query did not succeed: " + e.getMessage());
        }
        // Reached only after an exception, including a missing jar or a results file that never
        // appeared, since loading it then throws FileNotFoundException.
        return new LicenseStatus();
    }

    /**
     * Run java -jar $jrebel_dir/jrebel.jar -license to make JRebel write licensing.info file
     * under its install dir.
     */
    public static void executeLicenseQuery() {

        File jrebelJar = RebelUtil.getJRebelJar();
        
        if (jrebelJar == null ||  !jrebelJar.exists()) {
            throw new RuntimeException("JRebel jar not found!");
        }

        String[] cmdArray = new String[4];
        cmdArray[0] = "java";
        cmdArray[1] = "-jar";
        cmdArray[2] = jrebelJar.getAbsolutePath();
        cmdArray[3] = "-license";

        try {
            File resultsFile = new File(getResultsFilePath());

            // Deleting the old file first means that a file appearing later was written by this
            // run.
            if (resultsFile.exists()) {
                resultsFile.delete();
            }

            Runtime.getRuntime().exec(cmdArray);

            // Polls ten times at 500 ms, about five seconds in all, and returns silently on
            // timeout, which leaves loadQueryResults to fail on the missing file.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.currentThread();
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                }
                if (resultsFile.exists()) {
                    return;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Executing license query failed!", e);
        }
    }
    
    private static Properties loadQueryResults() throws IOException, FileNotFoundException {
        String path = LicenseQueryHelper.getResultsFilePath();
        log.debug("Loading licensing query results from file " + path);
        File infoFile = new File(path);
        Properties properties = new Properties();
        properties.load(new FileInputStream(infoFile));
        return properties;
    }
    
    private static String getResultsFilePath() {
        File installDir = RebelUtil.getInstallDir();
        String installDirPath = installDir.getAbsolutePath();
        // For example, an install directory of /opt/x gives /opt/x/licensing.info with a Unix
        // separator.
        String infoFilePath = installDirPath + File.separator + "licensing.info";
        return infoFilePath;
    }


}
