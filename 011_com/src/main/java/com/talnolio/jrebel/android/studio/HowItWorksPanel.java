/*
 * Shows a fixed help page with three rows of icon, title and description, a hint line and a link
 * to the FAQ, inside a labelled panel 520 wide. The third row's description comes from Messages
 * and is built from the metadata string passed in. The step ignores busy and state updates, so it
 * never changes after construction.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Group;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import static javax.swing.GroupLayout.Alignment.CENTER;
import static javax.swing.GroupLayout.Alignment.LEADING;

public class HowItWorksPanel implements ActivationStep<ActivationStatus> {
  private final JComponent root;

  public HowItWorksPanel(Theme theme, ActivationHost service, String metadata) {
    JPanel contentPane = new JPanel();
    GroupLayout layout = new GroupLayout(contentPane);

    JLabel title = UiFactory.createTitleLabel(theme, "<html><b>How does it work?</b></html>");

    // Rows reuse LegacyUpgradePanel.Step, which supplies an icon, a title and a description label
    // for each row. The list order is the on-screen order.
    List<LegacyUpgradePanel.Step> steps = Arrays.asList(
        new LegacyUpgradePanel.Step(theme, theme.getWarningIcon(), "Run", "Run to update notifications, widgets and resources referenced from AndroidManifest.xml, JNI libraries or application initialization code referenced from Application.onCreate()."),
        new LegacyUpgradePanel.Step(theme, theme.getCloseIcon(), "Debug", "Debug to build an APK and attach Debugger to the process. Use Run > Attach a debugger to Android process to debug an already running process."),
        new LegacyUpgradePanel.Step(theme, theme.getInfoIcon(), "Apply changes", Messages.LicenseMessages.ReloadHintMessages.pressToReloadHint(metadata))
    );

    JLabel hint = UiFactory.createLabel(theme, "<html>All commands can be found in the <b>Run menu</b> and on the <b>toolbar</b>.</html>");
    hint.setHorizontalAlignment(SwingConstants.LEADING);

    JLabel faqLink = UiFactory.createLinkLabel(theme, "Read more in FAQ");
    // The FAQ link opens its page through the host, not directly.
    faqLink.addMouseListener(new RunOnClickAdapter(new Runnable() {
      @Override
      public void run() {
        service.openUrl("https://vendor.example/software/jrebel-for-android/faq/");
      }
    }));

    // Three parallel groups form columns of all icons, all titles and all descriptions, so each
    // column is as wide as its widest entry.
    Group horGroup1 = layout.createParallelGroup();
    Group horGroup2 = layout.createParallelGroup();
    Group horGroup3 = layout.createParallelGroup();
    for (LegacyUpgradePanel.Step step : steps) {
      horGroup1.addComponent(step.iconLabel);
      horGroup2.addComponent(step.titleLabel);
      horGroup3.addComponent(step.descriptionLabel);
    }
    // The icon, title and description columns are separated by gaps of 13 and 21 px. The hint and
    // link sit left-aligned below them.
    layout.setHorizontalGroup(
        layout.createParallelGroup(LEADING)
            .addGroup(
                layout.createSequentialGroup()
                    .addGroup(horGroup1)
                    .addGap(13)
                    .addGroup(horGroup2)
                    .addGap(21)
                    .addGroup(horGroup3)
            )
            .addComponent(hint)
            .addComponent(faqLink)
    );
    // Vertical layout: 25 px at the top, then each row centred across its three labels and
    // followed by 20 px. That leaves 30 px between the last row and the hint, then 50 px before
    // the link and 10 px at the bottom.
    Group verGroup = layout.createSequentialGroup()
        .addGap(25);
    for (LegacyUpgradePanel.Step step : steps) {
      verGroup.addGroup(
          layout.createParallelGroup(CENTER)
              .addComponent(step.iconLabel)
              .addComponent(step.titleLabel)
              .addComponent(step.descriptionLabel)
      )
          .addGap(20);
    }
    verGroup
        .addGap(10)
        .addComponent(hint)
        .addGap(50)
        .addComponent(faqLink)
        .addGap(10);
    layout.setVerticalGroup(verGroup);

    contentPane.setLayout(layout);

    root = UiFactory.layoutLabeled(title, contentPane, 520);
  }

  @Override
  public void setBusy(boolean busy, Activator.ActivationMethod method) {

  }

  @Override
  public void applyState(ActivationStatus status) {

  }

  @Override
  public JComponent getComponent() {
    return root;
  }
}
