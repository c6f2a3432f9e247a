package oracle.javatools.ui.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Stand-in for JDeveloper's FieldLayoutBuilder: lays out a panel's fields one under another. */
public class FieldLayoutBuilder {
  private final Container panel;

  public FieldLayoutBuilder(Container panel) {
    this.panel = panel;
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
  }

  /** A row: an optional label and a component. */
  public static class Field {
    private final boolean header;
    private String text;
    private Component component;

    Field(boolean header) {
      this.header = header;
    }

    public Field label() {
      return this;
    }

    public Field withText(String text) {
      this.text = text;
      return this;
    }

    public Field component(Component component) {
      this.component = component;
      return this;
    }
  }

  public Field field() {
    return new Field(false);
  }

  public Field headerField() {
    return new Field(true);
  }

  public void add(Field field) {
    JPanel row = new JPanel(new BorderLayout(5, 0));
    if (field.text != null) row.add(new JLabel(field.text), BorderLayout.WEST);
    if (field.component != null) {
      if (field.header) field.component.setFont(field.component.getFont().deriveFont(Font.BOLD));
      row.add(field.component, BorderLayout.CENTER);
    }
    addRow(row);
  }

  public void addRow(Component component) {
    panel.add(component);
  }

  public void addVerticalField(String label, Component component) {
    add(field().label().withText(label.isEmpty() ? null : label).component(component));
  }

  public void addVerticalGap() {
    panel.add(Box.createVerticalStrut(8));
  }

  public void addVerticalSpring() {
    panel.add(Box.createVerticalGlue());
  }
}
