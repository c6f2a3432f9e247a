/*
 * Retrofit interface for calls to the IDE, all HTTP PUT; ids go in query parameters and other data
 * in the body.
 */
package com.zt.jrebel.android.ide.spi;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Query;

public interface IdeEndpoint {

  @PUT("/notifyGradleReloadProgress")
  Void notifyGradleReloadProgress(
      @Query("serviceId") String serviceId,
      @Body ApplyChangesProgressState state
  );

  @PUT("/notifyGradleFailure")
  Void notifyGradleFailure(
      @Query("serviceId") String serviceId,
      @Body String failure
  );

  @PUT("/notifyCrash")
  Void notifyCrash(@Body String report);

  /**
   * Sends a PUT to /notifyStop; the annotation path, not the method name, sets the URL.
   */
  @PUT("/notifyStop")
  Void notifyLicenseLimitation(@Body String details);

  @PUT("/attachDebugger")
  Void attachDebugger(@Query("pid") int pid, @Query("serial") String deviceSerial);

}
