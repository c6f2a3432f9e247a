package org.zeroturnaround.jrebel.client.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

class LogTest {

  @Test
  void initWritesThePluginLogAndPassesLinesToTheIdeConsole() throws Exception {
    List<String> console = new ArrayList<>();
    ConsoleLog.setConsole(new ConsoleLog.IdeConsoleLogger() {
      public void error(String msg, Throwable t) { console.add("error " + msg); }
      public void error(String msg) { console.add("error " + msg); }
      public void warn(String msg, Throwable t) { console.add("warn " + msg); }
      public void warn(String msg) { console.add("warn " + msg); }
      public void info(String msg) { console.add("info " + msg); }
      public void debug(String msg) { console.add("debug " + msg); }
      public boolean canLogDebug() { return false; }
      public void openConsole() { }
    });

    Log.init(Log.Product.INTELLIJ);
    try {
      ConsoleLog.getInstance(LogTest.class).info("Reloaded {} classes", 3);
      ConsoleLog.getInstance(LogTest.class).debug("not for the console");
    } finally {
      ConsoleLog.setConsole(null);
    }
    Log.getInstance(LogTest.class).warn("only in the log file");

    assertEquals(List.of("info Reloaded 3 classes"), console);
    File logFile = new File(JRebelConfiguration.getUserHomeDir(), Log.getIdeLogFileName());
    String log = Files.readString(logFile.toPath());
    assertTrue(log.contains("[OUT] Reloaded 3 classes"), log);
    assertTrue(log.contains("only in the log file"), log);
  }
}
