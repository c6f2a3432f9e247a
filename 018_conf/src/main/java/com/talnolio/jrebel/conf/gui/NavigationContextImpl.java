/*
 * Holds a fixed list of page titles and the current page index, and lets listeners veto or observe
 * each move. go() asks each listener's veto() in registration order and stops at the first true.
 * Otherwise it stores the index and calls navigated() on every listener. next() and prev() call
 * go() with the index plus or minus one. isNextEnabled and isPrevEnabled report false on the last
 * and first page.
 */
package com.talnolio.jrebel.conf.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation for navigation context.
 * 
 */
public class NavigationContextImpl implements NavigationContext {

  /** Logger instance. */
  private static final Log log = LogFactory.getLog(NavigationContextImpl.class);

  /**
   * Prevents re-entrant notification when a listener navigates again while being notified.
   */
  public static boolean isUpdatingNavigationListener = false;

  /**
   * toArray copies the titles, so later changes to the constructor's list do not affect them.
   */
  private final String[] TITLES;

  private final List listeners = new ArrayList();

  private int currentIndex;

  public NavigationContextImpl(List titles, int startIndex) {
    TITLES = (String[])titles.toArray(new String[titles.size()]);
    currentIndex = startIndex;
  }

  @Override
  public int count() {
    return TITLES.length;
  }

  @Override
  public String getTitle(int index) {
    return TITLES[index];
  }

  synchronized public int getCurrentIndex() {
    return currentIndex;
  }

  @Override
  public boolean isFirst() {
    return getCurrentIndex() == 0;
  }

  @Override
  public boolean isLast() {
    // With three titles the last index is 2; an empty title list makes the last index -1.
    return getCurrentIndex() == count() - 1;
  }

  @Override
  public boolean isNextEnabled() {
    return !isLast() && isEnabled(getNextIndex());
  }

  @Override
  public boolean isPrevEnabled() {
    return !isFirst() && isEnabled(getPrevIndex());
  }

  @Override
  public void next() {
    go(getNextIndex());
  }

  @Override
  public void prev() {
    go(getPrevIndex());
  }

  @Override
  public void addNavigationListener(NavigationListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeNavigationListener(NavigationListener listener) {
    listeners.remove(listener);
  }

  public void fireNavigationListeners() {
    // The static flag means a navigated() callback that calls go() again updates the index but
    // gets no second round of notifications; the flag is shared by all instances.
    if (!isUpdatingNavigationListener) {
      isUpdatingNavigationListener = true;
      // Notify listeners, that location has been changed.
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        NavigationListener listener = (NavigationListener)it.next();
        listener.navigated();
      }
      isUpdatingNavigationListener = false;
    }
  }

  private int getNextIndex() {
    return currentIndex + 1;
  }

  private int getPrevIndex() {
    return currentIndex - 1;
  }

  @Override
  synchronized public boolean isEnabled(int index) {
    return true;
  }

  @Override
  synchronized public boolean go(int index) {
    if (!isEnabled(index)) {
      // The isEnabled here returns true for every index, so this throws only when a subclass
      // overrides isEnabled.
      throw new IllegalStateException("Operation not allowed (" + getTitle(index) + ")");
    }
    // Do not allow navigation if veto'ed by some of the listeners.
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      NavigationListener listener = (NavigationListener)it.next();
      if (listener.veto()) {
        return false; // Navigation blocked.
      }
    }
    currentIndex = index;
    fireNavigationListeners();
    return true;
  }

  public boolean veto() {
    return false;
  }

}
