package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Backup and restore rebel.xml/rebel-remote.xml files.
 *
 */
public class RebelConfBackupUtil {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelConfBackupUtil.class);
	private final File projectRoot;
	private final Product product;

	private RebelConfBackupUtil(@NotNull final File projectRoot, @NotNull final Product product) {
		this.product = product;
		this.projectRoot = projectRoot;
	}

	/**
	 * Back up given xml to project setting folder of given product type.
	 *
	 * @param projectRoot project root folder
	 * @param file file to back up
	 * @param product product type (determines backup directory)
	 * @return true if backup was successful, false if not
	 */
	public static boolean backup(@NotNull final File projectRoot, @NotNull final File file, @NotNull final Product product) {
		log.debug("Trying to backup {} to project root {}", file, projectRoot);
		return new RebelConfBackupUtil(projectRoot, product).backup(file);
	}

	/**
	 * Only an existing regular file named rebel.xml or rebel-remote.xml is backed up.
	 * FileUtils.copyFile overwrites an earlier backup.
	 */
	private boolean backup(@NotNull final File file) {
		if (!file.exists() || !projectRoot.exists() || file.isDirectory()) {
			log.debug("File exists: {}, is directory: {}, project root exists: {}", file.exists(), file.isDirectory(), projectRoot.exists());
			return false;
		}
		final Xml xml = findConfType(file);
		if (xml == null) {
			log.debug("Could not identify xml type");
			return false;
		}
		try {
			// For example, rebel.xml for ECLIPSE, with .settings present, goes to
			// <root>/.settings/.rebel.xml.bak.
			final File targetFile = new File(getBackupDir(), xml.backupName);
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

	@Nullable
	private static Xml findConfType(@NotNull File file) {
		for (final Xml xml : Xml.values()) {
			if (xml.originalName.equals(file.getName())) {
				return xml;
			}
		}
		return null;
	}

	@NotNull
	private File getBackupDir() {
		File targetFile = projectRoot;
		for (final String folder : product.backupFolders) {
			final File f = new File(projectRoot, folder);
			if (f.exists()) {
				targetFile = f;
				break;
			}
		}
		return targetFile;
	}

	/**
	 * Restore specified xml from given backup directory.
	 *
	 * @param projectRoot project root folder
	 * @param targetDir directory in which xml should be restored
	 * @param file xml to restore
	 * @param product product type, determines the name of backup folder
	 * @return true if file was restored, false otherwise
	 */
	public static boolean restore(@NotNull final File projectRoot, @NotNull final File targetDir, @NotNull final Xml file, @NotNull final Product product) {
		log.debug("Trying to restore {} from project root {} to {}", file.originalName, projectRoot, targetDir);
		return new RebelConfBackupUtil(projectRoot, product).restore(targetDir, file);
	}

	/**
	 * An existing file in targetDir is never overwritten. Restore fails instead.
	 */
	private boolean restore(@NotNull final File targetDir, @NotNull final Xml file) {
		final File targetFile = new File(targetDir, file.originalName);
		if (targetFile.exists()) {
			log.debug("{} already exists, can't overwrite", targetFile);
			return false;
		}
		final File xmlBackup = findBackup(file);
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
		log.debug("Restored existing {} at {} to {}", file.originalName, xmlBackup.getAbsolutePath(), targetFile.getAbsolutePath());
		return true;
	}

	@Nullable
	private File findBackup(@NotNull final Xml file) {
		// The product folder is tried before the root, so a backup made before that folder existed
		// is still found.
		final File preferredBackupDir = getBackupDir();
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
	 * Existing xml files: rebel.xml and rebel-remote.xml
	 */
	public enum Xml {

		REBEL_XML("rebel.xml"),
		REBEL_REMOTE_XML("rebel-remote.xml");

		private final String originalName;
		private final String backupName;

		Xml(String name) {
			this.originalName = name;
			backupName = generateBackupName(name);
		}

		private static String generateBackupName(final String name) {
			// "rebel.xml" becomes ".rebel.xml.bak", a hidden file on Unix-like systems.
			return String.format(".%s.bak", name);
		}
	}

	public enum Product {

		ECLIPSE(".settings"),
		INTELLIJ(".idea"),
		NETBEANS; // no backup folder for netbeans

		final String[] backupFolders;

		Product(String... directories) {
			this.backupFolders = directories;
		}
	}
}
