package com.talnolio.jrebel.conf.gui;

/**
 * Context for navigation some component.
 * 
 */
public interface NavigationContext {

  /**
   * @return Number of pages available.
   */
  public int count();

  /**
   * @param index Page index (first page is 0).
   * @return Page title.
   */
  public String getTitle(int index);

  /**
   * @return Index of the current page.
   */
  public int getCurrentIndex();

  /**
   * @return <tt>true</tt> if current page is first, otherwise <tt>false</tt>.
   */
  public boolean isFirst();

  /**
   * @return <tt>true</tt> if current page is last, otherwise <tt>false</tt>.
   */
  public boolean isLast();

  /**
   * @param index Page index (first page is 0).
   * @return <tt>true</tt> if if page with the passed index is enabled, otherwise <tt>false</tt>.
   */
  public boolean isEnabled(int index);

  /**
   * Go to the location with given index.
   * 
   * @param index Index of the page location (wizard step).
   * @return <tt>true</tt> if location change succeeded, otherwise <tt>false</tt> (nav blocked or veto'ed).
   */
  public boolean go(int index);
  
  /**
   * @return <tt>true</tt> if next command is enabled, otherwise <tt>false</tt>.
   */
  public boolean isNextEnabled();

  /**
   * @return <tt>true</tt> if previous command is enabled, otherwise <tt>false</tt>.
   */
  public boolean isPrevEnabled();

  /**
   * Go to the next location changer.
   */
  public void next();

  /**
   * Go to the previous location changer.
   */
  public void prev();

  /**
   * Add navigation listener.
   * 
   * @param listener Navigation listener.
   */
  public void addNavigationListener(NavigationListener listener);

  /**
   * Remove navigation listener.
   * 
   * @param listener Navigation listener previously registered with
   *                 {@link #addNavigationListener(NavigationListener)}.
   */
  public void removeNavigationListener(NavigationListener listener);

  /**
   * Listener which gets notified when navigation context navigated to a new location.
   * 
   */
  public interface NavigationListener {

    /**
     * Do not allow navigation.
     * 
     * @return <tt>true</tt> to block navigation, otherwise <tt>false</tt>.
     */
    public boolean veto();

    /**
     * Listener method for navigation to a new location changer.
     */
    public void navigated();

  }

}
