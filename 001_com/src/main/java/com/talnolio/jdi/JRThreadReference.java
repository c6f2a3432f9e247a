/*
 * Wraps a thread reference and, when stack-frame hiding is configured and isRebelPresent() holds,
 * presents a filtered stack built by StackFrameUtil. The filtered list is cached in a volatile
 * field and discarded by threadStateMayHaveChanged(), which the VM calls through the listener
 * registered in the constructor and which each state-changing call here invokes before delegating.
 * While the filter is active, frames(), frame(), frameCount() and frames(start, length) all read
 * that list, so their indices refer to visible frames rather than raw ones.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a wrapper for {@link ThreadReference}.
 */
public class JRThreadReference extends JRObjectReference implements ThreadReference, JRThreadStateListener {

  private static final Logger log = Logger.getLogger("tr");

  /**
   * Holds the frames from the last filtered read; null means they must be rebuilt from the
   * underlying thread.
   */
  private volatile List<StackFrame> cachedFrames;

  /**
   * @param virtualMachine Corresponding virtual machine.
   * @param underlying {@link ThreadReference} to mimic.
   */
  public JRThreadReference(final JRVirtualMachine virtualMachine, final ThreadReference underlying) {
    super(virtualMachine, underlying);
    // The VM keeps this object as a listener so that cached frames are dropped whenever it signals
    // a state change.
    virtualMachine.registerThreadStateListener(this);
  }

  @Override
  public void threadStateMayHaveChanged() {
    cachedFrames = null;
  }

  @Override
  protected ThreadReference underlying() {
    return (ThreadReference) super.underlying();
  }

  @Override
  public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().currentContendedMonitor());
  }

  @Override
  public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    threadStateMayHaveChanged();
    underlying().forceEarlyReturn(JRWrapper.unwrap(value));
  }

  @Override
  public StackFrame frame(int index) throws IncompatibleThreadStateException {
    if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
      // A one-frame slice of the filtered stack, so the index counts visible frames only.
      return (StackFrame) frames(index, 1).get(0);

    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().frame(index), index);
    }
  }

  @Override
  public int frameCount() throws IncompatibleThreadStateException {
    // Counting needs the filtered list; if building it fails, the raw count is returned instead.
    if (shouldFilterFrameCount()) {
      List<StackFrame> unwrappedStackFrames = frameCountInternal();
      if (unwrappedStackFrames != null) {
        return unwrappedStackFrames.size();
      }
    }

    return underlying().frameCount();
  }

  private boolean shouldFilterFrameCount() {
    return Configuration.getInstance().hideRebelStackFrames()
      && jrVirtualMachine().isRebelPresent()
      && !StackFrameUtil.showUnfilteredFrames.get();
  }

  private List<StackFrame> frameCountInternal() throws IncompatibleThreadStateException {
    try {
      // Frames are left unwrapped because only the size is needed.
      return framesInternal(false);
    } catch (InternalError e) {
      log.log("failed to get stack frame count:");
      log.error(e);
    } finally {
      // Clears the cache in every case, so an unwrapped list built here is never handed out later
      // by frames().
      threadStateMayHaveChanged();
    }
    // fall back if above throws exception
    return null;
  }

  @Override
  public List<StackFrame> frames() throws IncompatibleThreadStateException {
    if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
      return framesInternal(true);
    } else {
      return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames());
    }
  }

  private List<StackFrame> framesInternal(boolean wrapReturnedFrames) throws IncompatibleThreadStateException {
    // Reads the volatile field once into a local, so a concurrent reset cannot make it null
    // between the check and the copy.
    List<StackFrame> result = cachedFrames;
    if (result == null) {
      List<StackFrame> frames = underlying().frames();
      result = StackFrameUtil.filter(jrVirtualMachine(), frames, wrapReturnedFrames);
      cachedFrames = result;
    }
    // Returns a copy so callers cannot alter the cached list.
    return new ArrayList<StackFrame>(result);
  }

  @Override
  public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {
    if (!StackFrameUtil.showUnfilteredFrames.get() && Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
      List<StackFrame> allFrames = this.frames();

      // Checked against the filtered size: with 10 visible frames, start 10 is rejected.
      if ((start < 0) || (start >= allFrames.size())) {
        throw new IndexOutOfBoundsException("Invalid index of stack frames given");
      }
      if (length < 0) {
        // A negative length means to the end: start 3 and length -1 over 10 frames give length 7
        // and end 10, so seven frames come back.
        length = allFrames.size() - start;
      }
      int end = start + length;
      // Start 8 and length 5 over 10 frames give end 13, which is rejected.
      if (end > allFrames.size()) {
        throw new IndexOutOfBoundsException("Invalid index of stack frames given");
      }
      // Copied so the result shares no structure with the list that frames() returned.
      return new ArrayList<StackFrame>(allFrames.subList(start, end));
    }

    return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(start, length));
  }

  @Override
  public void interrupt() {
    underlying().interrupt();
  }

  @Override
  public boolean isAtBreakpoint() {
    return underlying().isAtBreakpoint();
  }

  @Override
  public boolean isSuspended() {
    return underlying().isSuspended();
  }

  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().ownedMonitors());
  }

  @Override
  public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
    return JRWrapper.wrapMonitorInfos(jrVirtualMachine(), underlying().ownedMonitorsAndFrames());
  }

  @Override
  public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
    // The cache is cleared before popping because the stack is about to change.
    threadStateMayHaveChanged();

    StackFrame target = null;

    // pop to proxy frame? in this case we consider the stack frame one level up
    if (VmUtil.popToProxyFrame()) {
      // With popToProxyFrame set, the pop targets the frame above the given one, resolved to its
      // target frame; if that gives nothing, the given frame is unwrapped and used instead.
      StackFrame sf = JRWrapperProxy.up(frame);
      if (sf instanceof JRStackFrame)
        target = ((JRStackFrame) sf).getTargetFrame();
    }

    // otherwise just use the target frame
    if (target == null) {
      target = JRWrapper.unwrap(frame);
    }
    underlying().popFrames(target);
  }


  @Override
  public void resume() {
    // The cache is dropped before resuming, since a running thread's frames no longer hold.
    threadStateMayHaveChanged();
    if (log.isEnabled()) {
      // The name and suspend count are read before the resume call, so the logged count is the one
      // in effect before resuming.
      log.log("resume thread " + name() + " " + suspendCount());
    }
    underlying().resume();
  }

  @Override
  public int status() {
    return underlying().status();
  }

  @Override
  public void stop(ObjectReference throwable) throws InvalidTypeException {
    threadStateMayHaveChanged();
    underlying().stop(JRWrapper.unwrap(throwable));
  }

  @Override
  public void suspend() {
    threadStateMayHaveChanged();
    underlying().suspend();
  }

  @Override
  public int suspendCount() {
    return underlying().suspendCount();
  }

  @Override
  public ThreadGroupReference threadGroup() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().threadGroup());
  }
}
