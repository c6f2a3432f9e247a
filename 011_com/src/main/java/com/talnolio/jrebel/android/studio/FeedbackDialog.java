/*
 * Shows a modeless dialog where the user writes a comment, gives an email and chooses whether to
 * attach log files, keeping a FeedbackReport in step with each edit. The comment and email
 * listeners and the log checkbox replace the report as the user types or toggles. Releasing the
 * left button on Send validates the report's email and hands the report to the FeedbackSubmitter,
 * with this dialog as its callback. onStart hides the window, onSuccess notifies and closes, and
 * onError shows the message and brings the window back. Each of these forwards to the optional
 * outer listener and must run on the event dispatch thread.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackDialog extends DialogWrapper implements FeedbackCallback {

    private static final Logger LOG = LoggerFactory.getLogger(FeedbackDialog.class);

    /**
     * Used as both minimum and preferred size of the content panel, 620 by 500 pixels.
     */
    private static final Dimension DIALOG_SIZE = new Dimension(620, 500);
    /**
     * An invalid email gets this border, drawn in the theme's panel background color; a valid
     * email gets the gray default.
     */
    private static final Border errorBorder = BorderFactory.createLineBorder(IdeTheme.INSTANCE.getPanelBackground());
    private static final Border defaultBorder = BorderFactory.createLineBorder(Color.GRAY);

    private String email;
    /**
     * All logs the report held at construction, kept so that checking Add logs again restores them
     * after unchecking emptied the report's list.
     */
    private Collection<File> logFiles;
    private final Project project;
    private final String title;
    private final FeedbackSubmitter sender;
    /**
     * May be null; every callback checks it before forwarding.
     */
    private final FeedbackCallback listener;

    private JPanel panel;

    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JLabel errorLabel;

    private JLabel emailLabel;
    private JTextField emailField;

    private JLabel commentLabel;
    private JTextArea commentArea;
    private JScrollPane commentScroll;
    private JButton sendButton;

    private JCheckBox addLogsCheckBox;
    private JScrollPane logFilesScroll;
    /**
     * The current report; listeners replace it on each edit, and Send submits whatever it holds at
     * that moment.
     */
    private FeedbackReport report;

    public FeedbackDialog(Project project, String title, FeedbackReport report, FeedbackSubmitter sender, FeedbackCallback listener) {
        // Modeless, so the IDE stays usable while the dialog is open.
        super(project, true, IdeModalityType.MODELESS);
        this.project = project;
        this.title = title;
        this.sender = sender;
        this.listener = listener;
        this.email = DialogIds.getSavedEmail();
        this.logFiles = report.getLogs();
        this.report = report;

        // Order matters: the components read the title, email and report set above, the layout
        // places those components, and the listeners come last so the initial texts set in
        // initComponents do not go through them.
        initComponents();
        initLayout();
        addListeners();

        setTitle("JRebel for Android");

        // DialogWrapper.init() asks createCenterPanel for the content, so the panel must exist by
        // now; pack then sizes the window to it.
        init();
        pack();
    }

    private void initComponents() {
        panel = new JPanel();
        panel.addComponentListener(new ResizeListener(this));

        titleLabel = createLabel(title, Font.BOLD, 16);
        subtitleLabel = createLabel("Send us your impressions, bugs and ideas.", Font.PLAIN, 14);

        errorLabel = new JLabel();
        errorLabel.setIcon(IdeTheme.INSTANCE.getLogoIcon());
        errorLabel.setVisible(false);

        commentLabel = createLabel("Comment", Font.PLAIN, 14);

        emailLabel = createLabel("Your email", Font.PLAIN, 14);

        emailField = new JTextField();
        emailField.setText(email);
        emailField.setBorder(defaultBorder);

        commentArea = new JTextArea();
        commentArea.setBorder(defaultBorder);
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        commentArea.setText(report.getMetadata().toText());
        commentScroll = new JBScrollPane(commentArea);
        commentScroll.setBorder(BorderFactory.createEmptyBorder());

        addLogsCheckBox = new JCheckBox("Add logs");
        addLogsCheckBox.setFont(new Font(addLogsCheckBox.getFont().getName(), Font.PLAIN, 14));
        addLogsCheckBox.setBorder(BorderFactory.createEmptyBorder());
        // Starts checked, matching the report, which starts with every log file attached.
        addLogsCheckBox.setSelected(true);
        logFilesScroll = createLogFilesPanel(logFiles);

        sendButton = new JButton("Send");
    }

    /**
     * Stacks one link-style label per file, with a 5-pixel gap above each and 10 pixels after the
     * last; an empty collection gives an empty scroll pane.
     */
    private JBScrollPane createLogFilesPanel(Collection<File> logFiles) {
        JPanel logFilesPanel = new JPanel();
        GroupLayout layout = new GroupLayout(logFilesPanel);
        Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        GroupLayout.ParallelGroup horizontal = layout.createParallelGroup();
        for (File file : logFiles) {
            JLabel label = createLogFileLabel(handCursor, file);
            vertical.addGap(5);
            vertical.addComponent(label);
            horizontal.addComponent(label);
        }
        vertical.addGap(10);
        layout.setVerticalGroup(vertical);
        layout.setHorizontalGroup(horizontal);
        logFilesPanel.setLayout(layout);
        JBScrollPane result = new JBScrollPane(logFilesPanel);
        result.setBorder(BorderFactory.createEmptyBorder());
        return result;
    }

    private JLabel createLogFileLabel(Cursor handCursor, File file) {
        JLabel label = new JLabel("<html><u>" + file.getName() + "</u></html>");
        label.setCursor(handCursor);
        label.addMouseListener(new RunOnClickAdapter(new Runnable() {
            @Override
            public void run() {
                BrowserUtil.browse(file);
            }
        }));
        return label;
    }

    private void initLayout() {
        GroupLayout gl = new GroupLayout(panel);

        layoutHorizontal(gl);
        layoutVertical(gl);

        panel.setMinimumSize(DIALOG_SIZE);
        panel.setPreferredSize(DIALOG_SIZE);
        panel.setLayout(gl);
    }

    private void addListeners() {
        commentArea.getDocument().addDocumentListener(new CommentChangeListener(this));
        emailField.getDocument().addDocumentListener(new EmailChangeListener(this));
        addLogsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Checked means the report carries all saved logs and unchecked means an empty
                // list; the list is shown or hidden to match, and pack resizes the window.
                report = report.withLogs(addLogsCheckBox.isSelected() ? logFiles : Collections.<File>emptyList());
                logFilesScroll.setVisible(addLogsCheckBox.isSelected());
                pack();
            }
        });
        sendButton.addMouseListener(new SendMouseListener(this));
    }

    private boolean validateEmail() {
        // Validation checks the report's email, which EmailChangeListener keeps equal to the field
        // text after each edit, and sets the border and error label to match.
        if (report.hasValidEmail()) {
            emailField.setBorder(defaultBorder);
            showError((String)null);
            return true;
        } else {
            LOG.info("Invalid email address \"{}\" entered!", emailField.getText());
            emailField.setBorder(errorBorder);
            showError("Email does not appear to be valid.");
            return false;
        }
    }

    /**
     * A null message hides the label; either way pack resizes the window to its new content.
     */
    private void showError(String message) {
        if (message != null) {
            errorLabel.setVisible(true);
            errorLabel.setForeground(IdeTheme.INSTANCE.getPanelBackground());
            errorLabel.setIcon(IdeTheme.INSTANCE.getErrorIcon2());
            errorLabel.setText(message);
        } else {
            errorLabel.setVisible(false);
        }
        pack();
    }

    private void layoutVertical(GroupLayout gl) {

        // Top to bottom with fixed gaps: title, error label, subtitle, comment row, email row. The
        // comment pane is at least 50 pixels high and can grow without limit.
        GroupLayout.SequentialGroup seq1 = gl.createSequentialGroup()
                .addGap(20)
                .addComponent(titleLabel)
                .addGap(20)
                .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(20)
                .addComponent(subtitleLabel)
                .addGap(7)
                .addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
                       .addComponent(commentLabel)
                       .addComponent(commentScroll, 50, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(7)
                .addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
                       .addComponent(emailLabel)
                       .addComponent(emailField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                               emailField.getHeight()));
        // The log row appears only when there are log files; layoutHorizontal uses the same test,
        // since GroupLayout needs each component in both the horizontal and the vertical groups.
        if (!logFiles.isEmpty()) {
            seq1.addGap(7)
                    .addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addLogsCheckBox)
                    .addComponent(logFilesScroll, 180, 180, Short.MAX_VALUE));
        }
        // The Send button closes the column, with 30 pixels above and below it.
        seq1.addGap(30)
            .addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
                       .addComponent(sendButton, GroupLayout.Alignment.TRAILING))
                .addGap(30)
        ;
        gl.setVerticalGroup(seq1);

    }

    private void layoutHorizontal(GroupLayout gl) {

        // The first column holds the labels; the Add logs checkbox joins it when there are log
        // files.
        GroupLayout.ParallelGroup seq1 = gl.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(commentLabel)
                .addComponent(emailLabel)
        ;
        GroupLayout.ParallelGroup par2 = gl.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Second column: the comment pane and email field sit 10 pixels in, with the email field
        // fixed at 350 pixels wide; the log list, when present, sits 23 pixels in and is at least
        // 241 pixels wide.
        par2
                .addGroup(gl.createSequentialGroup()
                        .addGap(10)
                        .addComponent(commentScroll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(gl.createSequentialGroup()
                        .addGap(10)
                        .addComponent(emailField, 350, 350, 350));
        if (!logFiles.isEmpty()) {
            seq1.addComponent(addLogsCheckBox);
            par2.addGroup(gl.createSequentialGroup()
                    .addGap(23)
                    .addComponent(logFilesScroll, 241, 241, Short.MAX_VALUE));
        }

        GroupLayout.SequentialGroup sqHrz = gl.createSequentialGroup()
                .addGroup(seq1)
                .addGroup(par2);

        gl.setHorizontalGroup(gl.createSequentialGroup()
                .addGap(20)
                .addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(titleLabel)
                    .addComponent(errorLabel)
                    .addComponent(subtitleLabel)
                    .addGroup(sqHrz)
                ).addGap(20)
        );

        // par2 is already inside the horizontal group, so adding the button now still places it,
        // aligned to the trailing edge of the second column.
        par2.addComponent(sendButton, GroupLayout.Alignment.TRAILING);

    }

    private JLabel createLabel(String text, int style, int size) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(label.getFont().getName(), style, size));
        return label;
    }

    /**
     * Returns the dialog content panel.
     */
    protected JComponent createCenterPanel() {
        return panel;
    }

    /**
     * Returns the component which should be focused when the dialog appears on the screen.
     */
    public JComponent getPreferredFocusedComponent() {
        return commentArea;
    }

    protected Action[] createActions() {
        // No actions, so the dialog shows no OK or Cancel buttons; Send is the only button.
        return new Action[0];
    }

    /**
     * Package-private accessors for the listener classes, which read the fields and swap the
     * report.
     */
    JTextArea getCommentArea() {
        return commentArea;
    }

    void setReport(FeedbackReport report) {
        this.report = report;
    }

    FeedbackReport getReport() {
        return report;
    }

    JTextField getEmailField() {
        return emailField;
    }

    boolean isEmailValid() {
        // Not a pure query: validateEmail also sets the field border and shows or hides the error
        // label.
        return validateEmail();
    }

    FeedbackSubmitter getSender() {
        return sender;
    }

    @Override
    public void onStart() {
        // All three callbacks throw IllegalStateException when called off the event dispatch
        // thread, so the submitter has to deliver them there.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Swing UI must be manipulated from EDT");
        }
        // Send is disabled and the window is hidden, not disposed, so onError can show it again
        // for another attempt.
        sendButton.setEnabled(false);
        getWindow().setVisible(false);
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onSuccess(FeedbackReport report) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Swing UI must be manipulated from EDT");
        }
        // Notifies the project that feedback was sent, forwards the report, then closes with exit
        // code 0.
        NotificationsImpl.showFeedbackSent(project);
        if (listener != null) {
            listener.onSuccess(report);
        }
        close(0);
    }

    @Override
    public void onError(FeedbackReport report, String error) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Swing UI must be manipulated from EDT");
        }
        // The error message appears in the error label, and Send is enabled again with the window
        // shown.
        showError(error);
        if (listener != null) {
            listener.onError(report, error);
        }
        sendButton.setEnabled(true);
        getWindow().setVisible(true);
    }
}
