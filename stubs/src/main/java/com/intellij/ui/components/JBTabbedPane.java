package com.intellij.ui.components;

import javax.swing.JTabbedPane;

/** Stand-in for IntelliJ IDEA's JBTabbedPane: Swing's tabbed pane. */
public class JBTabbedPane extends JTabbedPane {
}
