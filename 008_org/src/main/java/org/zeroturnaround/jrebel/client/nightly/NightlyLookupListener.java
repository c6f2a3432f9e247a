package org.zeroturnaround.jrebel.client.nightly;

/**
 * Told the outcome of a nightly version lookup.
 */
public interface NightlyLookupListener {

  void gotResponse(NightlyDto dto);

  void gotError();
}
