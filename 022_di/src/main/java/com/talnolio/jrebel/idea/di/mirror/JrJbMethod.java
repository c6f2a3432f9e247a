/*
 * Wraps a method mirror so that its line locations pass through
 * StackFrameUtil.filterJRebelledStringNumbers before they are wrapped for the JR virtual machine.
 * Types it finds are wrapped as well.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.MethodImpl;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Location;
import com.sun.jdi.Type;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.StackFrameUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class JrJbMethod extends JrJbMirror<JRMethod> {

  public JrJbMethod(JRMethod delegate) {
    super(delegate);
  }

  protected MethodImpl underlying() {
    return (MethodImpl)super.underlying();
  }

  /**
   * Declared final, so subclasses cannot change how the default-stratum listing is filtered.
   */
  public final CompletableFuture<List<Location>> allLineLocationsAsync() {
    return underlying().allLineLocationsAsync().thenApply((locations) -> {
      return JRWrapper.wrapLocations(delegate().jrVirtualMachine(), filterJRebelledStringNumbers(locations));
    });
  }

  public CompletableFuture<List<Location>> allLineLocationsAsync(String stratumID, String sourceName) {
    // Filtering applies only when stratumID is null. With a named stratum the locations are
    // wrapped unchanged.
    return underlying().allLineLocationsAsync(stratumID, sourceName).thenApply(locations -> JRWrapper.wrapLocations(delegate().jrVirtualMachine(),
        stratumID == null ? filterJRebelledStringNumbers(locations) : locations));
  }

  /**
   * The checked AbsentInformationException is rethrown as a CompletionException because this runs
   * inside thenApply. The returned future then completes exceptionally with that exception as its
   * cause.
   */
  private static List<Location> filterJRebelledStringNumbers(List<Location> locations) {
    try {
      return StackFrameUtil.filterJRebelledStringNumbers(locations);
    } catch (AbsentInformationException e) {
      throw new CompletionException(e);
    }
  }

  public Type findType(String signature) throws ClassNotLoadedException {
    return JRWrapper.wrap(delegate().jrVirtualMachine(), underlying().findType(signature));
  }
}
