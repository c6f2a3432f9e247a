package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Turns a line of a setup manual into a component: a command into a {@link CodeSnippetPanel}, a text into a label;
 * ${macro} names are replaced by the given properties.
 */
public final class PlutoComponentConverter {

  private static final PlutoComponentConverter INSTANCE = new PlutoComponentConverter();

  private PlutoComponentConverter() {
  }

  public static PlutoComponentConverter getInstance() {
    return INSTANCE;
  }

  public JComponent convert(StepParser.Result result, String prefix, boolean darkTheme, Properties properties) {
    String text = result.getText();
    for (String name : properties.stringPropertyNames()) {
      text = text.replace("${" + name + "}", properties.getProperty(name));
    }
    text = PlutoUtils.processProcSections(text);
    if (result.isCode()) {
      return new CodeSnippetPanel(text, darkTheme);
    }
    String html = (prefix == null ? "" : prefix) + text.replace("<", "&lt;");
    return new JLabel("<html>" + html.replaceAll("\\*(.+?)\\*", "<b>$1</b>") + "</html>");
  }
}
