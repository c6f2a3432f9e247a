package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** Stand-in for IntelliJ IDEA's OptionsEditor: shows the selected Settings page. */
public class OptionsEditor extends JPanel {
  public static final DataKey<OptionsEditor> KEY = DataKey.create("options.editor");

  public OptionsEditor() {
    super(new BorderLayout());
  }

  public void select(Configurable configurable) {
    removeAll();
    add(configurable.createComponent(), BorderLayout.CENTER);
    configurable.reset();
    revalidate();
  }
}
