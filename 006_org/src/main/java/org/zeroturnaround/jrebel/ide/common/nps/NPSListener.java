package org.zeroturnaround.jrebel.ide.common.nps;

/**
 * Told what the user does with the NPS survey.
 */
public interface NPSListener {

  void onShow();

  void onCancel();

  void onSelected(int score);
}
