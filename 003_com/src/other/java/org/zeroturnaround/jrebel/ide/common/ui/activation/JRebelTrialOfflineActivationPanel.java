/*
 * Handles offline trial activation: a clickable title opens the offline registration page, and the
 * user pastes an activation code into a text area. A document listener reruns updateButtons on
 * every edit, so the Activate JRebel button is enabled only while the trimmed code is non-empty.
 * Clicking it shows an in-progress message and passes the untrimmed text to the Controller, which
 * performs the activation.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel {

    private static final long serialVersionUID = -3759670266464883572L;

    /**
     * Receives this panel as the source, so the handler can act on it afterwards, along with the
     * code exactly as typed.
     */
    public interface Controller {

        void onButtonActivate(final JRebelTrialOfflineActivationPanel source, final String rawKey);
    }

    /**
     * Kept in a field so each updateButtons call hands the same listener instance to the primary
     * button.
     */
    private final ActionListener activateJRebelButtonListener = JRebelTrialOfflineActivationPanelLambda1.lambdaFactory$(this);

    private final Controller controller;

    private JLabel labelEnterActivationCode;
    private JLabel labelMessage;
    private JLabel labelTitle;
    private JScrollPane scrollPane;
    private JTextArea textAreaActivationCode;

    /**
     * Creates new form JRebelTrialOfflineActivationPanel.
     */
    public JRebelTrialOfflineActivationPanel(final @NotNull Controller controller,
                                             final ActivationPanelButtonManager buttonManager) {
        super(buttonManager);
        setName(this.getClass().getSimpleName());
        this.controller = controller;
        // Must precede the setText and addDocumentListener calls below, because both fields are
        // null until initComponents creates them.
        initComponents();
        // Replaces the designer's placeholder Error text with spaces, so no error shows while the
        // label still keeps non-empty text.
        labelMessage.setText("   ");
        // Insert, remove and attribute changes all trigger updateButtons, so the button's enabled
        // state follows every edit, including paste and delete.
        textAreaActivationCode.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(final DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                updateButtons();
            }
        });
    }

    /**
     * Exposes labelMessage to AbstractActivationPanel as the label it uses for messages such as
     * Activating....
     */
    @Override
    protected JLabel getMessageLabel() {
        return labelMessage;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labelTitle = new JLabel();
        labelEnterActivationCode = new JLabel();
        scrollPane = new JScrollPane();
        textAreaActivationCode = new JTextArea();
        labelMessage = new JLabel();

        labelTitle.setFont(labelTitle.getFont().deriveFont(labelTitle.getFont().getStyle() | java.awt.Font.BOLD, labelTitle.getFont().getSize() + 2));
        // Clicks are handled by the mouse listener below on the whole label, not by the anchor in
        // the text, and the hand cursor marks the label as clickable.
        labelTitle.setText("<a href=\"#\">Sign up for a free 10-day Trial on JRebel website.</a>");
        labelTitle.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        labelTitle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                labelTitleMouseClicked(evt);
            }
        });

        labelEnterActivationCode.setText("Enter activation code:");

        textAreaActivationCode.setColumns(20);
        // With line wrap on, a long pasted code wraps inside the five visible rows instead of
        // scrolling sideways.
        textAreaActivationCode.setLineWrap(true);
        textAreaActivationCode.setRows(5);
        scrollPane.setViewportView(textAreaActivationCode);

        labelMessage.setForeground(new Color(255, 0, 51));
        labelMessage.setText("Error");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // Leaves 28 pixels on each side, and the scroll pane's preferred width is 448, so the
        // column of components is at least that wide unless the pane is squeezed.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(28, 28, 28)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(labelEnterActivationCode)
                                        .addComponent(labelTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE))
                                .addGap(28, 28, 28))
        );

        // Stacks title, message, prompt and code area top to bottom, and the scroll pane absorbs
        // extra height from a 141-pixel preferred height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(22, 22, 22)
                                .addComponent(labelTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(labelMessage)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelEnterActivationCode)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
                                .addContainerGap(28, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Listener for button activate click.
     */
    final void buttonActivateActionPerformed(final ActionEvent evt) {
        // The in-progress message is posted before the controller is called, so it is already set
        // when activation starts.
        showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
        // The text is passed untrimmed, even though only its trimmed form decides whether the
        // button is enabled.
        controller.onButtonActivate(this, textAreaActivationCode.getText());
    }

    /**
     * Builds the registration link from the product in the client adapter's settings rather than
     * from this panel's state.
     */
    private void labelTitleMouseClicked(final MouseEvent evt) {
        WebLink.browse(
                WebLink.getOfflineRegistrationLink(JRebelClientAdapter.getInstance().getClientSettings().getProduct())
        );
    }

    @Override
    protected void updateButtons() {
        // Trimming means whitespace-only input counts as empty: a blank line plus spaces trims to
        // "", so the button stays disabled.
        final String text = textAreaActivationCode.getText().trim();

        // Runs on every document change, so the manager is reset and reconfigured each time before
        // the enabled flag is applied.
        buttonManager.reset();
        buttonManager.primaryButton.configure(
                ActivationPanelButton.Content.ACTIVATE_JREBEL,
                activateJRebelButtonListener
        );
        buttonManager.primaryButton.setEnabled(!text.isEmpty());
    }

    /**
     * The close button stays enabled whatever state is passed; the code area and the other two
     * buttons follow state.
     */
    @Override
    public void setFormEnabled(final boolean state) {
        textAreaActivationCode.setEnabled(state);
        buttonManager.primaryButton.setEnabled(state);
        buttonManager.secondaryButton.setEnabled(state);
        buttonManager.closeButton.setEnabled(true);
    }
}
