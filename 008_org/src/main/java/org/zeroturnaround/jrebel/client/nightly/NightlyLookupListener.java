package org.zeroturnaround.jrebel.client.nightly;

/**
 * Told the outcome of a nightly version lookup.
 */
public interface NightlyLookupListener {

  NightlyLookupListener NOP_LISTENER = new NightlyLookupListener() {
    @Override
    public void gotResponse(NightlyDto dto) {
    }

    @Override
    public void gotError() {
    }
  };

  void gotResponse(NightlyDto dto);

  void gotError();
}
