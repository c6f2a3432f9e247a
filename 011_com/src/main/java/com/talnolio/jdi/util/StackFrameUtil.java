/*
 * Filters JDI stack-frame lists and line locations, dropping frames and lines that the code treats
 * as generated. filter picks filterGriffin or filterRebel based on vm.isGriffin(). Both walk a
 * reversed copy from the outermost frame inward and drop frames whose location can't be read. They
 * return frames in the input order, optionally wrapped with each frame's original index.
 * isRebelLine is the shared test for reserved line numbers, also used by
 * filterJRebelledStringNumbers and findFirstNonGeneratedLocation.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StackFrameUtil implements RebelConstants {

	private static final Logger log = Logger.getLogger("sfu");

	/**
	 * Per-thread flag, false in each thread until that thread sets it.
	 */
	public static final ThreadLocal<Boolean> showUnfilteredFrames = new ThreadLocal<Boolean>() {

		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> frames, boolean fixClass) {
		if (vm.isGriffin()) {
			return filterGriffin(vm, frames, fixClass);
		}
		return filterRebel(vm, frames, fixClass);
	}

	/**
	 * The input is innermost-first, so reversing lets the loop see each caller before its callees.
	 * frameNumber is decremented first, so it equals the frame's index in the input list. Kept
	 * frames go to the front of ret, which ends innermost-first again.
	 */
	public static List<StackFrame> filterGriffin(JRVirtualMachine vm, List<StackFrame> frames, boolean fixClass) {
		List<StackFrame> framesCopy = new ArrayList<StackFrame>(frames);
		Collections.reverse(framesCopy);
		int frameNumber = framesCopy.size();
		boolean inMethodsTest = false;
		String inMethod = "";

		LinkedList<StackFrame> ret = new LinkedList<StackFrame>();
		for (StackFrame frame : framesCopy) {
			frameNumber--;

			String clazz = "";
			String method = "";
			try {
				Location fl = frame.location();
				clazz = fl.declaringType().name();
				method = fl.method().name();
			} catch (InvalidStackFrameException e) {
				if (log.isEnabled()) {
					log.log("Invalid stackframe (dropping): " + toString(frame));
					log.error(e);
				}
				continue;
			} catch (InternalError e) {
				if (log.isEnabled()) {
					log.log("Stepping error (dropping stack frame): " + toString(frame));
					log.error(e);
				}
				continue;
			}

			if (inMethodsTest) {
				if (inMethod.equals(method)) {
					inMethodsTest = false;
				} else {
					continue;
				}
			}

			// A forwarding-method frame is not kept; it removes the caller just added and skips
			// inner frames until one runs a method with the caller's name. Example, outer to
			// inner: A.foo, invokeWithNoParams, Y.bar, B.foo. A.foo is removed, Y.bar is skipped,
			// and B.foo then goes through the normal checks.
			if (isForwardingMethod(method)) {
				inMethod = ret.removeFirst().location().method().name();
				inMethodsTest = true;
				continue;
			}

			// Drops frames whose class is in the VM's stack-trace class set, or whose method name
			// has one of the prefixes checked by isGriffinFilterOutMethod.
			if (!vm.getGriffinStackTraceClasses().contains(clazz) && !isGriffinFilterOutMethod(method)) {
				if (fixClass) {
					ret.addFirst(JRWrapper.wrap(vm, frame, frameNumber));
				} else {
					ret.addFirst(frame);
				}
			}
		}

		// The second pass removes frames on reserved lines, except the first (innermost) kept
		// frame. A frame whose line throws InternalError stays.
		boolean first = true;
		Iterator<StackFrame> it = ret.iterator();
		while (it.hasNext()) {
			StackFrame frame = it.next();
			try {
				int lineNum = frame.location().lineNumber();
				if (!first && isRebelLine(lineNum)) {
					it.remove();
				}
			} catch (InternalError err) {
				// ignore
			}
			first = false;
		}

		return ret;
	}

	private static boolean isGriffinFilterOutMethod(String method) {
		return method.startsWith("_jr$ig$") || method.startsWith("_jr$ip$") || method.startsWith("_jr$jni$") || method.startsWith("_jr$jnim$");
	}

	/**
	 * Builds a label for logging. If frame.toString throws InternalError, it assembles
	 * class.method:line instead, appending " (obsolete?)" once a part can't be read.
	 */
	private static String toString(StackFrame frame) {
		try {
			return frame.toString();
		} catch (InternalError e) {
			String s = "";
			try {
				Location fl = frame.location();
				s += fl.declaringType().name();
				s += "." + fl.method().name();
				s += ":" + fl.lineNumber();
			} catch (InternalError e2) {
				s += " (obsolete?)";
			}
			return s;
		}
	}

	private static boolean isForwardingMethod(String method) {
		return "invokeWithNoParams".equals(method) || "invokeWithOneParam".equals(method) || "invokeWithParams2".equals(method) || "invokeNewConstructorNoParams".equals(method)
			|| "invokeNewConstructorOneParam".equals(method) || "invokeNewConstructor2".equals(method);
	}

	public static List<StackFrame> filterRebel(JRVirtualMachine vm, List<StackFrame> frames, boolean fixClass) {

		List<StackFrame> framesCopy = new ArrayList<StackFrame>(frames);
		Collections.reverse(framesCopy);
		int frameNumber = framesCopy.size();
		List<StackFrame> ret = new ArrayList<StackFrame>();
		// Most recent frame seen, walking outer to inner, whose class RebelConventions does not
		// call versioned. It is the current frame or its nearest such caller, and it is handed to
		// vm.stackFrame.
		StackFrame firstNotVersionedClassStackFrame = null;
		for (StackFrame frame : framesCopy) {
			frameNumber--;
			String clazz;
			String method;
			int line;
			try {
				Location fl = frame.location();
				clazz = fl.declaringType().name();
				line = fl.lineNumber();
				method = fl.method().name();
			} catch (InvalidStackFrameException e) {
				if (log.isEnabled()) {
					log.log("Invalid stackframe (dropping): " + toString(frame));
					log.error(e);
				}
				continue;
			} catch (InternalError e) {
				if (log.isEnabled()) {
					log.log("Stepping error (dropping stack frame): " + toString(frame));
					log.error(e);
				}
				continue;
			}

			// Accessor-class frames are dropped before the versioned check, so they never become
			// the tracked frame.
			if (RebelConventions.isAccessorClassName(clazz)) {
				continue;
			}
			if (!RebelConventions.isVersionedClassName(clazz)) {
				firstNotVersionedClassStackFrame = frame;
			}
			// A reserved-line frame is dropped unless it is the innermost frame (index 0) and its
			// method is not a RebelConventions method name.
			if (isRebelLine(line) && (frameNumber > 0 || RebelConventions.isRebelMethodName(method))) {
				continue;
			}

			if (fixClass) {
				ret.add(vm.stackFrame(frame, frameNumber, firstNotVersionedClassStackFrame));
			} else {
				ret.add(frame);
			}
		}

		// Restores innermost-first order.
		Collections.reverse(ret);

		return ret;
	}

	/**
	 * Keeps the locations whose line is outside the reserved ranges, in their original order.
	 */
	public static List<Location> filterJRebelledStringNumbers(List<Location> locations) throws AbsentInformationException {
		List<Location> ret = new ArrayList<Location>(locations.size());
		for (Location location : locations) {
			if (!isRebelLine(location.lineNumber())) {
				ret.add(location);
			}
		}
		return ret;
	}

	/**
	 * Returns the input unless its line is reserved; in that case it returns the first line
	 * location of the same method that lies outside the reserved ranges. If there is none, line
	 * info is absent, or InternalError occurs, it returns the input. Null returns null.
	 */
	public static Location findFirstNonGeneratedLocation(Location location) {
		Location loc = location;
		try {
			if (location != null) {
				if (isRebelLine(location.lineNumber())) {
					try {
						List<Location> locations = filterJRebelledStringNumbers(loc.method().allLineLocations());
						if (!locations.isEmpty()) {
							loc = locations.get(0);
						}
					} catch (AbsentInformationException e) {
						// ignore
					}
				}
			}
		} catch (InternalError e) {
			// ignore
		}
		return loc;
	}

	/**
	 * The reserved ranges are 50001–50003 and 65531–65535, inclusive. For example, 50003 is
	 * reserved, while 50004 and 65530 are not.
	 */
	public static boolean isRebelLine(int lineNumber) {
		return lineNumber >= 50001 && lineNumber <= 50003 || lineNumber >= 65531 && lineNumber <= 65535;
	}
}
