/*
 * Displays a read-only, syntax-coloured command snippet in a scrollable text pane, with a
 * clickable icon that copies the whole text to the system clipboard. A static regex built from a
 * fixed word list sorts each token into keyword, quoted string, assignment target or other.
 * highlight then paints the matching colour from a light or dark theme onto the document. The
 * constructor also derives a minimum height from the line count, capped at 250 pixels.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.zeroturnaround.jrebel.ide.common.utils.Icons;

public class CodeSnippetPanel extends JPanel {

  private static final long serialVersionUID = 6196261748557179082L;

  /**
   * Indices into the THEME arrays; the two themes differ only in background colour.
   */
  private static final int COLOR_BACKGROUND = 0;
  private static final int COLOR_STRING = 1;
  private static final int COLOR_VAR = 2;
  private static final int COLOR_KEYWORD = 3;
  private static final int COLOR_OTHER = 4;
  private static final Color[] THEME_LIGHT = new Color[] { Color.white, // Background. COLOR_BACKGROUND
      new Color(0x785589), // Color for strings. COLOR_STRING
      new Color(0x3F7CAC), // Color for variables. COLOR_VAR
      new Color(0x337357), // Color for keywords. COLOR_KEYWORD
      new Color(0x333333) // Color of otherwise not highlighted parts. COLOR_OTHER
  };

  private static final Color[] THEME_DARK = new Color[] { new Color(0xACACAE), // Background. COLOR_BACKGROUND
      new Color(0x785589), // Color for strings. COLOR_STRING
      new Color(0x3F7CAC), // Color for variables. COLOR_VAR
      new Color(0x337357), // Color for keywords. COLOR_KEYWORD
      new Color(0x333333) // Color of otherwise not highlighted parts. COLOR_OTHER
  };

  private static final ImageIcon CC_NO_ACTIVE = Icons.getIcon("copy_black");
  private static final ImageIcon CC_ACTIVE = Icons.getIcon("copy_green");

  private final JLabel copyLabel;
  private final JTextPane textPane;

  /**
   * Whitespace-separated words to colour as keywords, matched literally.
   */
  private static final String COMMANDS = "ant devmode $JAVA_OPTS -XX: -XX:MaxPermSize -Xms -Xmx %REBEL_HOME% $JAVA_OPTS $OC4J_JVM_ARGS %JAVA_OPTS% -javaagent: "
      + "@echo echo set call export run #!/bin/bash off on if then else java.exe java";

  private static final Pattern COMMANDS_PATTERN;

  static {
    StringBuilder buffer = new StringBuilder();
    for (String str : COMMANDS.split("\\s")) {
      if (buffer.length() > 0) {
        buffer.append('|');
      }
      // \Q...\E quotes each word so that characters such as $, %, # and : match themselves; the
      // first two words become \Qant\E|\Qdevmode\E.
      buffer.append("\\Q").append(str).append("\\E");
    }
    // At each position the groups are tried in order: 1 is a keyword, 2 the text inside double
    // quotes, 3 a token followed by optional spaces and '=', and 4 any other run without spaces,
    // '=' or quotes. For example, in export JAVA_OPTS="-Xmx512m", export is group 1, JAVA_OPTS is
    // group 3, -Xmx512m is group 2, and '=' and the quotes stay uncoloured.
    COMMANDS_PATTERN = Pattern.compile("(?<=\\b|\\W)?(" + buffer.toString() + ")|[\\\"](.*?)[\\\"]|\\b([^\\s=\\\"\\']+?)\\s*(?=\\=)|([^\\s=\\\"\\']+)");
  }

  public CodeSnippetPanel(String snippetText, boolean darkTheme) {
    // Trimming and then appending one newline leaves exactly one trailing line break; lines starts
    // at 1 and adds one per '\n', so "a\nb" becomes "a\nb\n" and counts 3.
    snippetText = snippetText.trim() + '\n';
    int lines = 1;
    for (char c : snippetText.toCharArray()) {
      if (c == '\n') {
        ++lines;
      }
    }
    setBorder(BorderFactory.createEmptyBorder());
    setLayout(new GridBagLayout());
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;
    // Hack weightx so, that Text Panel always uses all available horizontal space, but still respects the area assigned to it.
    gbc.weightx = 1000000;

    // The icon switches between the black and green copy images on hover, and a click copies the
    // text.
    copyLabel = new JLabel(CC_NO_ACTIVE);
    copyLabel.setVerticalAlignment(SwingConstants.TOP);
    copyLabel.setHorizontalAlignment(SwingConstants.LEFT);
    copyLabel.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseExited(MouseEvent e) {
        copyLabel.setIcon(CC_NO_ACTIVE);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        copyLabel.setIcon(CC_ACTIVE);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        doCopy();
      }
    });
    copyLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    copyLabel.setToolTipText("Copy to clipboard");

    textPane = new JTextPane();

    textPane.setStyledDocument(new DefaultStyledDocument());
    textPane.setText(snippetText);
    textPane.setEditable(false);
    // Putting the caret at 0 keeps the scroll view at the start of the snippet.
    textPane.setCaretPosition(0);
    final JPanel parentPanel = new JPanel(new BorderLayout(0, 0));
    parentPanel.setBorder(BorderFactory.createEmptyBorder());
    parentPanel.add(textPane, BorderLayout.CENTER);

    final JScrollPane spane = new JScrollPane(parentPanel);
    add(spane, gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 1;
    gbc.weighty = 1;
    add(copyLabel, gbc);

    int fontHeight = textPane.getFontMetrics(textPane.getFont()).getHeight();

    // Runs after setText so the matcher offsets taken from getText line up with the document.
    highlight(textPane, darkTheme);
    // The height is font height times line count, plus 25, plus the horizontal scroll bar height,
    // capped at 250; for example, a 16 px font, 3 lines and a 17 px bar give 48+25+17 = 90.
    textPane.setMinimumSize(new Dimension(50, Math.min(fontHeight * lines + 25 + spane.getHorizontalScrollBar().getPreferredSize().height, 250)));
    spane.setMinimumSize(textPane.getMinimumSize());
    setMinimumSize(new Dimension(100, Math.min(fontHeight * lines + 25 + spane.getHorizontalScrollBar().getPreferredSize().height, 250)));
    doLayout();
  }

  /**
   * Returns the trimmed snippet plus the single trailing newline the constructor appended.
   */
  public String getText() {
    return textPane.getText();
  }

  /**
   * Carries the pane font's family and size, so coloured spans keep the same font as unstyled
   * text.
   */
  private static AttributeSet makeAttributeSet(Font font, Color foreground, boolean bold, boolean italic) {
    SimpleAttributeSet result = new SimpleAttributeSet();
    StyleConstants.setForeground(result, foreground);
    StyleConstants.setBold(result, bold);
    StyleConstants.setItalic(result, italic);
    StyleConstants.setFontFamily(result, font.getFamily());
    StyleConstants.setFontSize(result, font.getSize());
    return result;
  }

  private static void highlight(JTextPane pane, boolean darkTheme) {
    final Color[] theme;
    theme = darkTheme ? THEME_DARK : THEME_LIGHT;
    pane.setBackground(theme[COLOR_BACKGROUND]);
    final StyledDocument sd = pane.getStyledDocument();
    final Font fnt = pane.getFont();
    final AttributeSet otherAttr = makeAttributeSet(fnt, theme[COLOR_OTHER], false, false);
    final AttributeSet keywordAttr = makeAttributeSet(fnt, theme[COLOR_KEYWORD], true, false);
    final AttributeSet strAttr = makeAttributeSet(fnt, theme[COLOR_STRING], false, false);
    final AttributeSet varAttr = makeAttributeSet(fnt, theme[COLOR_VAR], false, false);
    Matcher cmd = COMMANDS_PATTERN.matcher(pane.getText());
    // Text that no group matches, such as whitespace, '=' and the quote marks, keeps the
    // document's default attributes; replace=false merges the colour into the existing attributes.
    while (cmd.find()) {
      if (cmd.group(1) != null) {
        // Keywords
        sd.setCharacterAttributes(cmd.start(1), cmd.end(1) - cmd.start(1), keywordAttr, false);
      } else if (cmd.group(2) != null) {
        // String
        sd.setCharacterAttributes(cmd.start(2), cmd.end(2) - cmd.start(2), strAttr, false);
      } else if (cmd.group(3) != null) {
        // Variables
        sd.setCharacterAttributes(cmd.start(3), cmd.end(3) - cmd.start(3), varAttr, false);
      } else if (cmd.group(4) != null) {
        // Default color
        sd.setCharacterAttributes(cmd.start(4), cmd.end(4) - cmd.start(4), otherAttr, false);
      }
    }
  }

  private void doCopy() {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // Copies the full pane text, including the trailing newline added in the constructor; no
    // clipboard owner is registered.
    clipboard.setContents(new StringSelection(textPane.getText()), null);

  }
}
