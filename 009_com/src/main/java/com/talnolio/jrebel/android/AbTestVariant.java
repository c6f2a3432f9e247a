/*
 * A bucket variant built from an email address, which it passes unchanged to its parent
 * constructor.
 */
package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbTestVariant extends AbTestBucket {

  private static final Logger LOG = LoggerFactory.getLogger(AbTestVariant.class);

  public AbTestVariant(String email) {
    super(email);
  }

}
