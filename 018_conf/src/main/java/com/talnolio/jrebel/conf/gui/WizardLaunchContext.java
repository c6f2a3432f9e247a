/*
 * Describes where the wizard was started. Five shared constants carry an IDE flag and a name, plus
 * two flags that WizardFrame reads to add the activation pages and to open at the settings page.
 */
package com.talnolio.jrebel.conf.gui;

/**
 * Carries information from where wizard was launched.
 */
public final class WizardLaunchContext {

  public static final WizardLaunchContext NORMAL = new WizardLaunchContext(false, null);

  public static final WizardLaunchContext ECLIPSE = new WizardLaunchContext(true, "Eclipse");

  public static final WizardLaunchContext MYECLIPSE = new WizardLaunchContext(true, "MyEclipse");

  public static final WizardLaunchContext IDEA = new WizardLaunchContext(false, "IntelliJIDEA");

  public static final WizardLaunchContext NETBEANS = new WizardLaunchContext(false, "Netbeans");

  private final boolean ide;

  private final String ideName;
  
  /**
   * Both flags are mutable fields on shared constants, so setting one affects every later use of
   * that constant.
   */
  private boolean showActivation = false;

  private boolean jumpToConfigure = false;

  private WizardLaunchContext(boolean ide, String ideName) {
    this.ide = ide;
    this.ideName = ideName;
  }

  public boolean isIdeContext() {
    return ide;
  }

  public String getIdeName() {
    return ideName;
  }

  public boolean isShowActivation() {
    return showActivation;
  }

  /**
   * Returns the same instance so the call can be chained, as in NORMAL.showActivation().
   */
  public WizardLaunchContext showActivation() {
    this.showActivation = true;
    return this;
  }

  public boolean isJumpToConfigure() {
    return jumpToConfigure;
  }

  /**
   * This has an effect only together with showActivation, because the frame checks both flags
   * before choosing start page 2.
   */
  public void jumpToConfigure() {
    this.jumpToConfigure = true;
  }
}
