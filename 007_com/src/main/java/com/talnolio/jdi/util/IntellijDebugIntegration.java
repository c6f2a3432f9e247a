/*
 * Recognizes one IntelliJ location class by its name string, so that class is not needed on the
 * classpath, and wraps it in a delegating Location. In the wrapper, method() and virtualMachine()
 * pass the delegate's results through JRWrapper.unwrap, and every other call is forwarded
 * unchanged. Locations of any other class are returned untouched.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class IntellijDebugIntegration {

    /**
     * Pure delegate apart from the two unwrapping accessors; it keeps no state beyond the wrapped
     * location.
     */
    private static class JRLocCodeIndexOnly implements Location {

        private final Location delegate;

        public JRLocCodeIndexOnly(Location delegate) {
            this.delegate = delegate;
        }

        @Override
        public long codeIndex() {
            return delegate.codeIndex();
        }

        @Override
        public int compareTo(Location o) {
            return delegate.compareTo(o);
        }

        @Override
        public ReferenceType declaringType() {
            return delegate.declaringType();
        }

        /**
         * Equality and hashing are left to the delegate, so the wrapper hashes the same as the
         * location it wraps.
         */
        @Override
        public boolean equals(Object obj) {
            return delegate.equals(obj);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public int lineNumber() {
            return delegate.lineNumber();
        }

        @Override
        public int lineNumber(String stratum) {
            return delegate.lineNumber(stratum);
        }

        @Override
        public Method method() {
            // The delegate may hand back a wrapped Method, and unwrapping it gives callers the
            // underlying JDI object.
            return JRWrapper.unwrap(delegate.method());
        }

        @Override
        public String sourceName() throws AbsentInformationException {
            return delegate.sourceName();
        }

        @Override
        public String sourceName(String stratum) throws AbsentInformationException {
            return delegate.sourceName(stratum);
        }

        @Override
        public String sourcePath() throws AbsentInformationException {
            return delegate.sourcePath();
        }

        @Override
        public String sourcePath(String stratum) throws AbsentInformationException {
            return delegate.sourcePath(stratum);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

        @Override
        public VirtualMachine virtualMachine() {
            return JRWrapper.unwrap(delegate.virtualMachine());
        }
    }

    /**
     * A null location throws NullPointerException from getClass.
     */
    public static Location wrapLocationCodeIndexOnly(Location location) {
        // Wrap IntelliJ's code-index-only locations so that method() and virtualMachine() return unwrapped objects
        if ("com.intellij.debugger.ui.breakpoints.MethodBreakpoint$LocationCodeIndexOnly".equals(location.getClass().getName())) {
            return new JRLocCodeIndexOnly(location);
        }

        // An existing wrapper has a different class name, so it comes back unchanged instead of
        // being wrapped a second time.
        return location;
    }
}
