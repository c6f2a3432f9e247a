package com.talnolio.jrebel.android.service.api;

import com.zt.jrebel.android.ide.spi.json.Trigger;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.mime.TypedString;

/**
 * The HTTP API of a running JRebel for Android service, as the IDE calls it (the service reports its port through
 * IdeEndpoint.notifyServiceInfo).
 */
public interface ServiceEndPoint {

  /** Applies the changes of the project to the running application. */
  @PUT("/triggerReload")
  Void triggerReload(@Query("restart") boolean restart, @Body Trigger trigger);

  /** Stops the service, for the reason given. */
  @PUT("/stop")
  Void stop(@Body TypedString reason);
}
