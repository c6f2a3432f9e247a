/*
 * Decides which failures carry a message fit to show the user. An exception is first unwrapped
 * from any ExecutionException layers, and its message is returned only if its class is one of the
 * listed types or a subclass of one. Every other failure yields null, so the caller has to handle
 * it another way.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.ExpectedServiceException;
import com.talnolio.jrebel.android.util.MissingAgentException;
import com.talnolio.jrebel.android.util.adb.AdbException;
import com.talnolio.jrebel.android.util.install.InstallConflictException;
import com.talnolio.jrebel.android.util.layout.ProjectArtifactMissingException;
import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.service.ShowUsage;
import com.zt.jrebel.android.service.connection.UnsupportedChangeException;
import com.zt.jrebel.android.service.connection.error.AgentException;
import com.zt.jrebel.android.service.connection.error.ApplicationCrashException;
import com.zt.jrebel.android.service.dex.DexVmInitException;
import com.zt.jrebel.android.service.operation.reload.ServiceRestartException;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public final class ExceptionMessages {
    private static final Class<?>[] userFacingExceptions = new Class<?>[] {
        ShowUsage.class, ExpectedServiceException.class,
        LicenseException.class, MissingAgentException.class,
        ProjectArtifactMissingException.class, UnsupportedChangeException.class,
        AgentException.class, ApplicationCrashException.class, DexVmInitException.class, InstallConflictException.class,
        ServiceRestartException.class,
        AdbException.class,
    };

    /**
     * The argument must not be null; the result can also be null when a listed exception was built
     * without a message.
     */
    public static String userMessage(Throwable ex) {
        ex = unwrapExecutionException(ex);
        if (anyMatch(userFacingExceptions, ex.getClass())) {
            return ex.getMessage();
        }
        return null;
    }

    private static boolean anyMatch(Class<?>[] classes, Class<?> clazz) {
        return Arrays.stream(classes).anyMatch(clz -> clz.isAssignableFrom(clazz));
    }

    /**
     * Follows getCause through nested ExecutionExceptions and stops at the first cause that is not
     * one, or at one with no cause: ExecutionException(ExecutionException(LicenseException)) gives
     * the LicenseException, while an ExecutionException without a cause is returned as is.
     */
    public static Throwable unwrapExecutionException(Throwable throwable) {
        for (Throwable ex = throwable; ex instanceof ExecutionException && ex.getCause() != null; throwable = ex = ex.getCause()) {
        }
        return throwable;
    }
}
