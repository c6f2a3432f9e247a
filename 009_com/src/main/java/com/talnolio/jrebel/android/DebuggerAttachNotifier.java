/*
 * When the agent session stops, asks the IDE to attach a debugger to the app process on this
 * device. The process id comes from the agent's init result in start.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the IDE to attach a debugger to the application process
 */
public class DebuggerAttachNotifier extends NoOpListener implements AgentListener {

  private static final Logger LOG = LoggerFactory.getLogger(DebuggerAttachNotifier.class);

  private final IdeEndpoint ide;
  private final DeviceSession device;
  /**
   * Volatile because start writes it and onStop reads it, possibly on different threads; it stays
   * 0 if start never ran.
   */
  private volatile int pid;

  public DebuggerAttachNotifier(IdeEndpoint ide, AgentConnection target) {
    this.ide = ide;
    this.device = target.shell;
  }

  @Override
  public final void start(InitResult init) {
    pid = init.pid;
  }

  @Override
  public final void stop() {
  }

  @Override
  public final void onStop() {
    try {
      ide.attachDebugger(pid, Adb.getSerialNumber(device));
    } catch (Exception e) {
      LOG.error("Could not notify the IDE about attaching debugger.", e);
    }
  }
}
