/*
 * Declares license server calls for Retrofit. Form-encoded POSTs to /leases acquire an online or
 * an offline lease, and a DELETE removes a lease by its id.
 */
package com.zt.license.server.client.http;

import com.talnolio.jrebel.android.studio.LeaseDeleteResponse;
import com.talnolio.jrebel.android.studio.LeaseResponse;

import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface LicenseServerHttpClient {
  @FormUrlEncoded
  @POST("/leases")
  LeaseResponse acquireOnlineLease(@Field("randomness") String randomness);
  /**
   * Uses the same endpoint as the online call, with offline and offlineDays sent as extra form
   * fields.
   */
  @FormUrlEncoded
  @POST("/leases")
  LeaseResponse acquireOfflineLease(@Field("offline") Boolean offline, @Field("offlineDays") Integer offlineDays,
      @Field("randomness") String randomness);
  @DELETE("/leases/{leaseId}")
  LeaseDeleteResponse deleteOfflineLease(@Path("leaseId") Long leaseId);
}
