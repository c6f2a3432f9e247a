/*
 * Keeps backup copies of rebel.xml and rebel-remote.xml and copies them back when the original is
 * missing. One pair of methods stores the copy inside the project, in the first existing folder
 * the product lists or else the project root, under a hidden ".bak" name. The other pair stores it
 * under xml-backups in the configured user home dir, in a folder named by an id and under the
 * file's own name. The default id is the SHA-1 of the file's parent path. A restore finds the copy
 * only when given the same id, or the same project root and product, that the backup used. No
 * restore ever copies over something already at the target.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.codec.digest.DigestUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelConfBackupUtil {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelConfBackupUtil.class);

    /**
     * The id depends only on the parent directory's absolute path, so every config file in one
     * directory shares an id and is told apart by file name inside that id's folder. A File with
     * no parent part, such as new File("rebel.xml"), makes getParentFile return null and this call
     * throws NullPointerException.
     */
    public static String backupHash(File file) {
        String parentPath = file.getParentFile().getAbsolutePath();
        return backupHash(parentPath);
    }

    /**
     * Gives a lowercase hex SHA-1 digest of the string, always 40 characters, which is safe to use
     * as a single folder name.
     */
    public static String backupHash(String value) {
        return DigestUtils.sha1Hex(value);
    }

    /**
     * For INTELLIJ, rebel.xml goes to <root>/.idea/.rebel.xml.bak when .idea exists, else to
     * <root>/.rebel.xml.bak. Returns false if the source or root is missing, the source is a
     * directory, its name matches no Xml constant, a directory sits at the target, or copying
     * fails. A regular file already at the target is replaced.
     */
    public static boolean backupToProject(@NotNull File projectRoot, @NotNull File file, @NotNull Product product) {
        log.debug("Trying to backup {} to project root {}", file, projectRoot);
        if (!file.exists() || !projectRoot.exists() || file.isDirectory()) {
            log.debug("File exists: {}, is directory: {}, project root exists: {}", file.exists(), file.isDirectory(),
                    projectRoot.exists());
            return false;
        }

        Xml xml = Xml.ofFile(file);
        if (xml == null) {
            log.debug("Could not identify xml type");
            return false;
        }

        try {
            File targetFile = new File(getBackupDir(projectRoot, product), xml.backupName);
            // copyFile cannot write a file over a directory, so this case is turned into a plain
            // false before copying.
            if (targetFile.isDirectory()) {
                log.warn("Target backup file {} already exists as directory, skipping backing up", targetFile);
                return false;
            }
            FileUtils.copyFile(file, targetFile);
            log.debug("Successfully backed up {} to {}", file, targetFile);
            return true;
        } catch (IOException e) {
            log.error("Failed to back up " + file, e);
            return false;
        }
    }

    public static boolean backupToRebelBase(@NotNull File file) {
        String backupId = backupHash(file);
        return backupToRebelBase(backupId, file);
    }

    /**
     * Unlike backupToProject, this does not check that the source exists first. A missing source
     * makes copyFile throw, and that is caught and turned into false.
     */
    public static boolean backupToRebelBase(String backupId, @NotNull File file) {
        log.debug("Trying to backup {} with id '{}'", file, backupId);
        File backupDir = new File(JRebelConfiguration.getUserHomeDir(), "xml-backups/" + backupId);
        // The folder is created on first use; if mkdirs fails, nothing is copied.
        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                log.warn("Failed to create xml backup dir '{}'", backupDir);
                return false;
            }
        }

        String xmlFileName = file.getName();
        File backupFile = new File(backupDir, xmlFileName);
        if (backupFile.isDirectory()) {
            log.warn("Target backup file {} already exists as directory, skipping backing up", backupFile);
            return false;
        }
        try {
            FileUtils.copyFile(file, backupFile);
            return true;
        } catch (IOException e) {
            log.warn("Failed to backup '{}' to '{}'", file, backupFile, e);
            return false;
        }
    }

    /**
     * This uses the same parent-path hash as backupToRebelBase(File), so a file restored into the
     * directory it was backed up from finds its copy.
     */
    public static boolean restoreFromRebelBase(@NotNull File targetFile) {
        String backupId = backupHash(targetFile);
        return restoreFromRebelBase(backupId, targetFile);
    }

    public static boolean restoreFromRebelBase(String backupId, @NotNull File targetFile) {
        log.debug("Trying to restore backup to {} with id '{}'", targetFile, backupId);
        // Anything already at the target, even a directory, is left alone and reported as true. So
        // true means something is at the target afterwards, not that a copy was made.
        if (targetFile.exists()) {
            log.warn("{} already exists, can't overwrite", targetFile);
            return true;
        }

        File backupDir = new File(JRebelConfiguration.getUserHomeDir(), "xml-backups/" + backupId);
        String xmlFileName = targetFile.getName();

        File backupFile = new File(backupDir, xmlFileName);
        boolean exists = backupFile.exists();
        boolean isDirectory = backupFile.isDirectory();
        if (!isDirectory && exists) {
            try {
                FileUtils.copyFile(backupFile, targetFile);
                log.info("Restored existing xml config from {} to {}", backupFile, targetFile);
                return true;
            } catch (IOException e) {
                log.warn("Failed to restore backup from '{} to '{}'", backupFile, targetFile, e);
            }
        } else {
            log.info("Couldn't restore backup from '{}', exists={}, isDirectory={}", backupFile, exists, isDirectory);
        }
        return false;
    }

    /**
     * The target name comes from the Xml constant rather than from a file: REBEL_XML is restored
     * to targetDir/rebel.xml. Returns true if that already exists or the copy succeeds. Returns
     * false if no backup is found, the backup is a directory, or copying fails.
     */
    public static boolean restoreFromProject(@NotNull File projectRoot, @NotNull File targetDir, @NotNull Xml file,
            @NotNull Product product) {
        log.debug("Trying to restore {} from project root {} to {}", file.originalName, projectRoot, targetDir);
        File targetFile = new File(targetDir, file.originalName);
        if (targetFile.exists()) {
            log.debug("{} already exists, can't overwrite", targetFile);
            return true;
        }
        File xmlBackup = findBackup(projectRoot, file, product);
        if (xmlBackup == null) {
            log.debug("Did not find backed up {}", file.originalName);
            return false;
        }

        try {
            if (xmlBackup.isDirectory()) {
                log.warn("Cannot restore backed up file {} as it's directory", xmlBackup);
                return false;
            }
            FileUtils.copyFile(xmlBackup, targetFile);
        } catch (IOException e) {
            log.error(e);
            return false;
        }
        log.info("Restored existing {} at {} to {}", file.originalName, xmlBackup.getAbsolutePath(),
                targetFile.getAbsolutePath());
        return true;
    }

    @NotNull
    private static File getBackupDir(@NotNull File projectRoot, @NotNull Product product) {
        File targetFile = projectRoot;
        for (String folder : product.backupFolders) {
            File folderDir = new File(projectRoot, folder);
            if (folderDir.exists()) {
                targetFile = folderDir;
                break;
            }
        }
        return targetFile;
    }

    @Nullable
    private static File findBackup(@NotNull File projectRoot, @NotNull Xml file, @NotNull Product product) {
        File preferredBackupDir = getBackupDir(projectRoot, product);
        File backupFile = new File(preferredBackupDir, file.backupName);
        if (backupFile.exists()) {
            return backupFile;
        }
        backupFile = new File(projectRoot, file.backupName);
        if (backupFile.exists()) {
            return backupFile;
        }
        return null;
    }

    /**
     * Each constant maps an exact file name to its hidden backup name, e.g. rebel-remote.xml to
     * .rebel-remote.xml.bak.
     */
    public enum Xml {
        REBEL_XML("rebel.xml"),
        REBEL_REMOTE_XML("rebel-remote.xml");

        private final String originalName;
        private final String backupName;

        Xml(String name) {
            this.originalName = name;
            this.backupName = "." + name + ".bak";
        }

        @Nullable
        public static Xml ofFile(@NotNull File file) {
            for (Xml xml : Xml.values()) {
                // The match is on the bare file name only: case-sensitive and independent of the
                // directory.
                if (xml.originalName.equals(file.getName())) {
                    return xml;
                }
            }
            log.warn("Could not determine xml config type from '{}'", file);
            return null;
        }
    }

    /**
     * Candidate backup folders per product, tried in the listed order by getBackupDir.
     */
    public enum Product {
        ECLIPSE(".settings"),
        INTELLIJ(".idea"),
        NETBEANS,
        VSCODE(".vscode");

        final String[] backupFolders;

        Product(String... directories) {
            this.backupFolders = directories;
        }
    }
}
