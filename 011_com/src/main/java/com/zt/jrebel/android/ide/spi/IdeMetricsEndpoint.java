/*
 * Two Retrofit PUT calls that send a metrics event or updated event properties, each tagged with
 * the user id as a query parameter.
 */
package com.zt.jrebel.android.ide.spi;

import com.talnolio.jrebel.android.studio.Event2;
import com.talnolio.jrebel.android.studio.EventProperties;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Query;

public interface IdeMetricsEndpoint {

    @PUT("/metricsEvent")
    Void metricsEvent(@Query("userId") String userId, @Body Event2 event);

    @PUT("/metricsReidentify")
    Void metricsReidentify(@Query("userId") String userId, @Body EventProperties props);
}
