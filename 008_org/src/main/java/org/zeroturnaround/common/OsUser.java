package org.zeroturnaround.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The operating system's user, with the full name the system keeps for him (the GECOS field of /etc/passwd); the names
 * are {@code null} where the system keeps none.
 */
public final class OsUser {
  private static OsUser cached;

  private final String firstName;
  private final String lastName;

  private OsUser(String fullName) {
    String name = fullName == null ? "" : fullName.trim();
    int space = name.lastIndexOf(' ');
    this.firstName = name.isEmpty() ? null : space < 0 ? name : name.substring(0, space);
    this.lastName = space < 0 ? null : name.substring(space + 1);
  }

  public static synchronized OsUser getCached() {
    if (cached == null) {
      cached = new OsUser(readFullName(System.getProperty("user.name")));
    }
    return cached;
  }

  private static String readFullName(String user) {
    try {
      File passwd = new File("/etc/passwd");
      if (user != null && passwd.isFile()) {
        for (String line : Files.readAllLines(passwd.toPath(), StandardCharsets.UTF_8)) {
          String[] fields = line.split(":");
          if (fields.length > 4 && fields[0].equals(user)) {
            return fields[4].split(",")[0];
          }
        }
      }
    } catch (Exception e) {
      // no full name
    }
    return null;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }
}
