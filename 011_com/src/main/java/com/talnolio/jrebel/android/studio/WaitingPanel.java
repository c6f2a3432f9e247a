package com.talnolio.jrebel.android.studio;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import static com.talnolio.jrebel.android.studio.UiFactory.createLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.layoutCentered;
import static javax.swing.GroupLayout.Alignment.CENTER;

public class WaitingPanel {
  private final JComponent root;

  public WaitingPanel(Theme theme) {
    JPanel contentPane = new JPanel();
    GroupLayout layout = new GroupLayout(contentPane);

    JLabel message = createLabel(theme, "Please wait, obtaining a lease from License Server...");

    layout.setHorizontalGroup(layout.createParallelGroup(CENTER)
        .addComponent(message)
    );

    layout.setVerticalGroup(layout.createSequentialGroup()
        .addGap(27)
        .addComponent(message)
    );

    contentPane.setLayout(layout);

    root = layoutCentered(contentPane, 380);
  }

  public JComponent getComponent() {
    return root;
  }
}
