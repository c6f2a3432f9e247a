/*
 * Retrofit PUT calls, with each annotated method mapped to one path; most carry the service id as
 * a query parameter and any payload as the body. Methods return Void in Retrofit's synchronous
 * style, so each call blocks the calling thread until the reply arrives. TypedString bodies are
 * sent as raw text, while plain String and object bodies go through the configured converter.
 */
package com.zt.jrebel.android.ide.spi;

import com.talnolio.jrebel.android.studio.ServiceProgress;
import com.zt.jrebel.android.ide.spi.json.IdeMessageData;
import com.zt.jrebel.android.ide.spi.json.Tooltip;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.mime.TypedString;

public interface IdeEndpoint {

    @PUT("/notifyCrash")
    Void notifyCrash(@Query("serviceId") String serviceId, @Body TypedString exceptionJson);

    @PUT("/notifyFailure")
    Void notifyFailure(@Query("serviceId") String serviceId,
                       @Query("causedByGradle") boolean causedByGradle,
                       @Body IdeMessageData data);

    @PUT("/notifyGradleFailure")
    Void notifyGradleFailure(@Query("serviceId") String serviceId,
                             @Query("hasException") boolean hasException,
                             @Query("failedTask") String failedTask,      
                             @Body TypedString exception);
    
    @PUT("/notifyApplicationCrash")
    Void notifyApplicationCrash(@Query("serviceId") String serviceId);
    
    @PUT("/notifyGradleStarted")
    Void notifyGradleStarted(@Query("serviceId") String serviceId);

    @PUT("/notifyGradleFinished")
    Void notifyGradleFinished(@Query("serviceId") String serviceId, @Query("successful") boolean successful);

    @PUT("/eventlog")
    Void eventLog(@Body TypedString message);

    @PUT("/notifyServiceProgress")
    Void notifyServiceProgress(@Query("serviceId") String serviceId, @Body ServiceProgress progress);

    @PUT("/stopServiceByPid")
    Void stopServiceByPid(@Query("pid") int pid);
    
    /**
     * Reports the pid and HTTP port for one service id in a single call.
     */
    @PUT("/notifyServiceInfo")
    Void notifyServiceInfo(@Query("serviceId") String serviceId, @Query("pid") int pid, @Query("httpPort") int port);

    /**
     * The package name travels as the raw body, while the service id and the applyChanges choice
     * are query parameters.
     */
    @PUT("/uninstallApproval")
    Void notifyAppUninstallApproval(@Query("serviceId") String serviceId, @Query("applyChanges") boolean applyChanges, @Body TypedString packageName);

    /**
     * Identified only by pid and device serial, without a service id.
     */
    @PUT("/attachDebugger")
    Void attachDebugger(@Query("pid") int pid, @Query("serial") String serial);

    @PUT("/showTooltip")
    Void showTooltip(@Query("serviceId") String serviceId, @Body Tooltip tooltip);

    @PUT("/unknownProcessor")
    Void unknownAnnotationProcessors(@Body TypedString processors);

    @PUT("/incJavacDisabled")
    Void incrementalJavacDisabled(@Body TypedString sourceCompatibility);

    @PUT("/beforePotentialAppRunCrash")
    Void beforePotentialAppRunCrash(@Query("serviceId") String serviceId);

    @PUT("/beforePotentialAppApplyChangesCrash")
    Void beforePotentialAppApplyChangesCrash(@Query("serviceId") String serviceId);

    @PUT("/desugarNonIncremental")
    Void desugarNonIncremental();

    // the calls of the service (009); its crash and Gradle failure reports get their own paths, as a path is routed to one method

    @PUT("/notifyGradleReloadProgress")
    Void notifyGradleReloadProgress(@Query("serviceId") String serviceId, @Body ApplyChangesProgressState state);

    /**
     * Overloads notifyGradleFailure by parameter list; a call with a service id and one String
     * body resolves here, not to /notifyGradleFailure.
     */
    @PUT("/notifyGradleFailureReport")
    Void notifyGradleFailure(@Query("serviceId") String serviceId, @Body String failure);

    /**
     * Overloads notifyCrash; a single String argument resolves here, while the two-argument form
     * goes to /notifyCrash.
     */
    @PUT("/notifyCrashReport")
    Void notifyCrash(@Body String report);

    /**
     * Maps to the /notifyStop path; the details string goes through the converter.
     */
    @PUT("/notifyStop")
    Void notifyLicenseLimitation(@Body String details);
}
