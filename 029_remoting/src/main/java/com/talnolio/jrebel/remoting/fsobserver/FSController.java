/*
 * Decides which files and folders are skipped while watching, using two fixed sets of names.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files and folders are ignored when observing.
 */
public abstract class FSController {
  private static final Set<String> FILES_TO_IGNORE = new HashSet<String>(Arrays.asList(
      "nb-configuration.xml", "nbactions.xml", "nb_jr_remoting.cfg", ".netbeans_automatic_build",
      "rebel.xml", "rebel-remote.xml"));

  private static final Set<String> FOLDERS_TO_IGNORE_FOR_WATCH = new HashSet<String>(Arrays.asList(
      ".svn", ".hg", ".git", ".cvs", ".idea"));


  /**
   * Matching uses only the last name segment, exactly and case-sensitively, so a folder with one
   * of these names is skipped at any depth; files and folders are checked against separate sets.
   */
  public boolean isFolderIgnorable(@NotNull File folder) {
    return FOLDERS_TO_IGNORE_FOR_WATCH.contains(folder.getName());
  }

  public boolean isFileIgnorable(@NotNull File file) {
    return FILES_TO_IGNORE.contains(file.getName());
  }
}
