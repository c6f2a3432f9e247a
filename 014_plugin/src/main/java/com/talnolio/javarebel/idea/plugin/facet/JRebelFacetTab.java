package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.RemoteOnLocalhostConfirmationDialog;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.HexUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class JRebelFacetTab extends FacetEditorTab {
  private static boolean externalCompilerFlag = false;
  private JPanel rootPane;
  private JCheckBox generateRebelCheckBox;
  private JTextField urlField;
  private JTextField publicKeyField;
  private JTextField privateKeyField;
  private JButton generateKeysButton;
  private JButton generateRebelXmlButton;
  private JButton generateRebelRemoteXmlButton;
  private JCheckBox autoSyncCheckBox;
  private JCheckBox securityCheckBox;
  private JLabel link;
  private JCheckBox enableRemotingCheckBox;
  private JCheckBox manageJRebelXmlFilesCheckBox;
  private JTextField xmlLocationField;
  private JButton browseButton;
  private JRebelFacetConfiguration configuration;
  private Module module;
  private RemoteXML remoteXML;
  private RebelXML rebelXML;

  public JRebelFacetTab(FacetEditorContext editorContext, JRebelFacetConfiguration configuration) {
    $$$setupUI$$$();
    this.module = editorContext.getModule();
    this.remoteXML = RemoteXML.getInstance(module);
    this.rebelXML = RebelXML.getInstance(module);
    this.configuration = configuration;

    generateKeysButton.addActionListener(generateKeysAction());
    generateRebelRemoteXmlButton.addActionListener(generateRemoteAction(module));
    generateRebelXmlButton.addActionListener(getGenerateRebelXmlAction(module));
    enableRemotingCheckBox.addActionListener(createEnableRemotingAction(enableRemotingCheckBox));
    manageJRebelXmlFilesCheckBox.addActionListener(createManageXMLActionListener());
    browseButton.addActionListener(createBrowseAction());
  }

  private ActionListener createBrowseAction() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        VirtualFile file = FileChooser
            .chooseFile(module.getProject(), new FileChooserDescriptor(false, true, false, false, false, false));
        if (file != null)
          xmlLocationField.setText(file.getCanonicalPath());
      }
    };
  }

  private ActionListener createManageXMLActionListener() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setEnableManualXMLConf(manageJRebelXmlFilesCheckBox.isSelected());
      }
    };
  }

  private ActionListener createEnableRemotingAction(final JCheckBox checkBox) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (JRebelFacet.getInstance(module) == null) {
          checkBox.setSelected(false);
          JOptionPane.showMessageDialog(new JFrame(), "Apply JRebel facet to module before accessing remoting settings");
          return;
        }
        if (enableRemotingCheckBox.isSelected()) {
          initKeys();
          setRemotingVisualEnabled(true);
        }
        else {
          setRemotingVisualEnabled(false);
        }
      }
    };
  }

  private void setRemotingVisualEnabled(boolean b) {
    generateKeysButton.setEnabled(b);
    generateRebelRemoteXmlButton.setEnabled(b);
    urlField.setEnabled(b);
    publicKeyField.setEnabled(b);
    privateKeyField.setEnabled(b);
    autoSyncCheckBox.setEnabled(b);
    securityCheckBox.setEnabled(b);
    generateRebelCheckBox.setEnabled(!b);
    generateRebelCheckBox.setSelected(false);
  }

  @Override
  public String getDisplayName() {
    return "JRebel";
  }

  @Override
  public JComponent createComponent() {
    return rootPane;
  }

  @Override
  public boolean isModified() {
    if (generateRebelCheckBox.isSelected() != configuration.isGenerateRebel()) {
      return true;
    }
    if (configuration.isAutosync() != autoSyncCheckBox.isSelected()) {
      return true;
    }
    if (enableRemotingCheckBox.isSelected() != configuration.isRemotingEnabled()) {
      return true;
    }
    if (manageJRebelXmlFilesCheckBox.isSelected() != configuration.isManualXML()) {
      return true;
    }
    if (configuration.isManualXML() && !new File(xmlLocationField.getText()).equals(XMLEntity.getXMLFolder(module))) {
      return true;
    }
    if (!privateKeyField.getText().equals(configuration.getPrivateKey() == null ? "" : configuration.getPrivateKey())) {
      return true;
    }
    if (!publicKeyField.getText().equals(configuration.getPublicKey() == null ? "" : configuration.getPublicKey())) {
      return true;
    }
    if (!urlField.getText().equals(configuration.getUrl() == null ? "" : configuration.getUrl())) {
      return true;
    }
    return configuration.isSecure() != securityCheckBox.isSelected();
  }

  @Override
  public void apply() throws ConfigurationException {
    final String urlFieldText = urlField.getText();

    if (!isRemotingUrlValid(urlFieldText)) {
      return;
    }

    boolean isRemoting = configuration.isRemotingEnabled();
    String publicKey = configuration.getPublicKey();
    boolean secure = configuration.isSecure();
    boolean xmlManualPath = configuration.isManualXML();

    configuration.setManualXML(manageJRebelXmlFilesCheckBox.isSelected());
    try {
    if (configuration.isManualXML())
      XMLEntity.setXMLFolder(module, new File(xmlLocationField.getText()));
    if (configuration.isManualXML()) {
      configuration.setXmlDir(xmlLocationField.getText());
    }
    else if (xmlManualPath && !manageJRebelXmlFilesCheckBox.isSelected()) {
      configuration.setXmlDir(null);
      XMLEntity.resetFolder(module);
      xmlLocationField.setText(XMLEntity.getXMLFolder(module).getCanonicalPath());
    }
    } catch (Exception e) {
      PopupManager.create().setText("Illegal XML path. Switching to default.").setBadColor().execute();
      XMLEntity.resetFolder(module);
    }
    configuration.setRemotingEnabled(enableRemotingCheckBox.isSelected());
    configuration.setGenerateRebel(generateRebelCheckBox.isSelected());
    normalizeUrlField();
    configuration.setUrl(!urlField.getText().isEmpty() ? urlField.getText() : null);
    configuration.setPrivateKey(!privateKeyField.getText().trim().isEmpty() ? privateKeyField.getText() : null);
    configuration.setPublicKey(!publicKeyField.getText().trim().isEmpty() ? publicKeyField.getText() : null);
    configuration.setAutosync(autoSyncCheckBox.isSelected());
    configuration.setSecure(securityCheckBox.isSelected());

    if (!isRemoting && configuration.isRemotingEnabled()) {
      remoteXML.enableRemoting();
      RemotingComponent remoting = module.getComponent(RemotingComponent.class);
      remoting.reinit();
    }
    else if (isRemoting && !configuration.isRemotingEnabled()) {
      remoteXML.disableRemoting();
    }
    else if (configuration.isRemotingEnabled() && (!publicKeyField.getText().equals(publicKey) || secure != configuration.isSecure())) {
      remoteXML.generate();
      RemotingComponent remoting = module.getComponent(RemotingComponent.class);
      remoting.reinit();
    }

    if (!externalCompilerFlag && configuration.isRemotingEnabled()) {
      externalCompilerFlag = true;
      if (CompilerWorkspaceConfiguration.getInstance(module.getProject()).getState().USE_COMPILE_SERVER) {
        int ans = JOptionPane.showConfirmDialog(new JFrame(),
                                                "JRebel plugin has detected that Intellij IDEA external compiler is enabled. JRebel Remoting does not \n" +
                                                "currently support external compilers and might not be able to detect the changes in class files.\n" +
                                                " Turn off external compiler? (Compile action will no longer be executed on save.)",
                                                "Turn off external compiler?",
                                                JOptionPane.YES_NO_OPTION);

        if (ans == JOptionPane.YES_OPTION) {
          CompilerWorkspaceConfiguration.getInstance(module.getProject()).getState().USE_COMPILE_SERVER = false;
        }
      }
    }
  }

  @Override
  public void disposeUIResources() {
  }

  private ActionListener generateKeysAction() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();

        privateKeyField.setText(HexUtil.toHex(keyPair.getPrivate()));
        publicKeyField.setText(HexUtil.toHex(keyPair.getPublic()));
      }
    };
  }

  private void initKeys() {
    if (privateKeyField.getText().trim().isEmpty() && publicKeyField.getText().trim().isEmpty()) {
      RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();

      privateKeyField.setText(HexUtil.toHex(keyPair.getPrivate()));
      publicKeyField.setText(HexUtil.toHex(keyPair.getPublic()));
    }
  }

  private void normalizeUrlField() {
    String url = urlField.getText().trim();

    if (!url.isEmpty() && !url.startsWith("http")) {
      url = "http://" + url;
      urlField.setText(url);
    }
    if (!url.isEmpty() && !url.endsWith("/")) {
      urlField.setText(url + "/");
    }
  }

  private void setEnableManualXMLConf(boolean b) {
    xmlLocationField.setEnabled(b);
    browseButton.setEnabled(b);
  }

  @Override
  public void reset() {
    generateRebelCheckBox.setSelected(configuration.isGenerateRebel());
    enableRemotingCheckBox.setSelected(configuration.isRemotingEnabled());
    manageJRebelXmlFilesCheckBox.setSelected(configuration.isManualXML());
    setEnableManualXMLConf(configuration.isManualXML());
    try {
      xmlLocationField.setText(XMLEntity.getXMLFolder(module).getCanonicalPath());
    } catch (Exception e) {
      manageJRebelXmlFilesCheckBox.setSelected(true);
      setEnableManualXMLConf(true);
      xmlLocationField.setText(module.getModuleFile().getParent().getCanonicalPath());
      RebelLog.error("Source folder not found for " + module.getName());
    }
    setRemotingVisualEnabled(configuration.isRemotingEnabled());
    generateRebelCheckBox.setSelected(configuration.isGenerateRebel());

    try {
      urlField.setText(configuration.getUrl());
    }
    catch (NullPointerException ignore) {
    }

    try {
      privateKeyField.setText(configuration.getPrivateKey());
    }
    catch (NullPointerException ignore) {
    }

    try {
      publicKeyField.setText(configuration.getPublicKey());
    }
    catch (NullPointerException ignore) {
    }

    securityCheckBox.setSelected(configuration.isSecure());
    autoSyncCheckBox.setSelected(configuration.isAutosync());
  }

  private ActionListener getGenerateRebelXmlAction(final @NotNull Module module) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            rebelXML.generate();
          }
        });
      }
    };
  }

  private ActionListener generateRemoteAction(final Module module) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          if (isModified()) {
            apply();
          }
          remoteXML.generate();
        }
        catch (ConfigurationException ex) {
          RebelLog.log(ex);
        }
      }
    };
  }

  private void createUIComponents() {
    link = new JHyperLabel("What is it?", "http://vendor.example/software/jrebel/remoting/");
  }

  private boolean isRemotingUrlValid(String urlFieldText) {
    if (urlFieldText != null && configuration.isRemotingEnabled() && !urlFieldText.equals(configuration.getUrl()) && Util.isUrlOnLocalhost(urlFieldText)) {
      new RemoteOnLocalhostConfirmationDialog(module.getProject());

      return RemoteOnLocalhostConfirmationDialog.ask(urlFieldText);
    }

    return true;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel _jpanel0;
    _jpanel0 = new JPanel();
    rootPane = _jpanel0;
    _jpanel0.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final com.intellij.uiDesigner.core.Spacer _spacer1;
    _spacer1 = new com.intellij.uiDesigner.core.Spacer();
    _jpanel0.add(_spacer1, new GridConstraints(2,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_VERTICAL,1,6,null,null,null));
    final JPanel _jpanel2;
    _jpanel2 = new JPanel();
    _jpanel2.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel0.add(_jpanel2, new GridConstraints(0,0,1,3,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    _jpanel2.setBorder(BorderFactory.createTitledBorder(null,"JRebel configuration",0,0,null,null));
    final JCheckBox _jcheckbox3;
    _jcheckbox3 = new JCheckBox();
    generateRebelCheckBox = _jcheckbox3;
    $$$loadButtonText$$$(_jcheckbox3,ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.facet.generate.xml"));
    _jpanel2.add(_jcheckbox3, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,3,0,null,null,null));
    final JButton _jbutton4;
    _jbutton4 = new JButton();
    generateRebelXmlButton = _jbutton4;
    _jbutton4.setText("Generate rebel.xml");
    _jpanel2.add(_jbutton4, new GridConstraints(0,3,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,3,0,null,null,null));
    final JCheckBox _jcheckbox5;
    _jcheckbox5 = new JCheckBox();
    manageJRebelXmlFilesCheckBox = _jcheckbox5;
    _jcheckbox5.setText("Override rebel.xml output path");
    _jpanel2.add(_jcheckbox5, new GridConstraints(1,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,3,0,null,null,null));
    final com.intellij.uiDesigner.core.Spacer _spacer6;
    _spacer6 = new com.intellij.uiDesigner.core.Spacer();
    _jpanel2.add(_spacer6, new GridConstraints(0,2,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,6,1,null,null,null));
    final JPanel _jpanel7;
    _jpanel7 = new JPanel();
    _jpanel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel2.add(_jpanel7, new GridConstraints(2,0,1,4,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final JTextField _jtextfield8;
    _jtextfield8 = new JTextField();
    xmlLocationField = _jtextfield8;
    _jpanel7.add(_jtextfield8, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,6,0,null,new Dimension(150, -1),null));
    final JButton _jbutton9;
    _jbutton9 = new JButton();
    browseButton = _jbutton9;
    _jbutton9.setText("Browse");
    _jpanel7.add(_jbutton9, new GridConstraints(0,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,3,0,null,null,null));
    final JPanel _jpanel10;
    _jpanel10 = new JPanel();
    _jpanel10.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel0.add(_jpanel10, new GridConstraints(1,0,1,3,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final JPanel _jpanel11;
    _jpanel11 = new JPanel();
    _jpanel11.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel10.add(_jpanel11, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    _jpanel11.setBorder(BorderFactory.createTitledBorder(null,"Remoting configuration",0,0,null,null));
    final JPanel _jpanel12;
    _jpanel12 = new JPanel();
    _jpanel12.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel11.add(_jpanel12, new GridConstraints(1,0,1,2,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final JTextField _jtextfield13;
    _jtextfield13 = new JTextField();
    urlField = _jtextfield13;
    _jpanel12.add(_jtextfield13, new GridConstraints(0,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,6,0,null,new Dimension(150, -1),null));
    final JTextField _jtextfield14;
    _jtextfield14 = new JTextField();
    publicKeyField = _jtextfield14;
    _jpanel12.add(_jtextfield14, new GridConstraints(1,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,6,0,null,new Dimension(150, -1),null));
    final JTextField _jtextfield15;
    _jtextfield15 = new JTextField();
    privateKeyField = _jtextfield15;
    _jpanel12.add(_jtextfield15, new GridConstraints(2,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,6,0,null,new Dimension(150, -1),null));
    final JLabel _jlabel16;
    _jlabel16 = new JLabel();
    _jlabel16.setText("Application URL:");
    _jpanel12.add(_jlabel16, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,0,0,null,null,null));
    final JLabel _jlabel17;
    _jlabel17 = new JLabel();
    _jlabel17.setText("Public key:");
    _jpanel12.add(_jlabel17, new GridConstraints(1,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,0,0,null,null,null));
    final JLabel _jlabel18;
    _jlabel18 = new JLabel();
    _jlabel18.setText("Private key:");
    _jpanel12.add(_jlabel18, new GridConstraints(2,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,0,0,null,null,null));
    final JPanel _jpanel19;
    _jpanel19 = new JPanel();
    _jpanel19.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel12.add(_jpanel19, new GridConstraints(3,0,1,2,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final JPanel _jpanel20;
    _jpanel20 = new JPanel();
    _jpanel20.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel19.add(_jpanel20, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final com.intellij.uiDesigner.core.Spacer _spacer21;
    _spacer21 = new com.intellij.uiDesigner.core.Spacer();
    _jpanel20.add(_spacer21, new GridConstraints(2,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_VERTICAL,1,6,null,null,null));
    final JCheckBox _jcheckbox22;
    _jcheckbox22 = new JCheckBox();
    securityCheckBox = _jcheckbox22;
    _jcheckbox22.setText("Encrypted connection (recommended)");
    _jpanel20.add(_jcheckbox22, new GridConstraints(1,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,3,0,null,null,null));
    final JCheckBox _jcheckbox23;
    _jcheckbox23 = new JCheckBox();
    autoSyncCheckBox = _jcheckbox23;
    _jcheckbox23.setText("Synchronize on build");
    _jpanel20.add(_jcheckbox23, new GridConstraints(0,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,3,0,null,null,null));
    final JPanel _jpanel24;
    _jpanel24 = new JPanel();
    _jpanel24.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _jpanel19.add(_jpanel24, new GridConstraints(0,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,3,3,null,null,null));
    final JButton _jbutton25;
    _jbutton25 = new JButton();
    generateKeysButton = _jbutton25;
    _jbutton25.setText("Generate keys");
    _jpanel24.add(_jbutton25, new GridConstraints(0,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,3,0,null,null,null));
    final com.intellij.uiDesigner.core.Spacer _spacer26;
    _spacer26 = new com.intellij.uiDesigner.core.Spacer();
    _jpanel24.add(_spacer26, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,6,1,null,null,null));
    final JButton _jbutton27;
    _jbutton27 = new JButton();
    generateRebelRemoteXmlButton = _jbutton27;
    _jbutton27.setText("Generate configuration");
    _jpanel24.add(_jbutton27, new GridConstraints(1,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,3,0,null,null,null));
    final JCheckBox _jcheckbox28;
    _jcheckbox28 = new JCheckBox();
    enableRemotingCheckBox = _jcheckbox28;
    _jcheckbox28.setText("Enable JRebel Remoting for this module");
    _jpanel11.add(_jcheckbox28, new GridConstraints(0,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,3,0,null,null,null));
    final JLabel _jlabel29;
    _jlabel29 = link;
    _jlabel29.setText("What is it?");
    _jlabel29.setToolTipText("http://vendor.example/software/jrebel/remoting/");
    _jpanel11.add(_jlabel29, new GridConstraints(0,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,0,0,null,null,null));
  }

  /** @noinspection ALL */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i=0; i<text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() { return rootPane; }
}
