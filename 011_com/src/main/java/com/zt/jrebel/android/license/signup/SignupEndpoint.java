/*
 * Retrofit interface for a trial signup request. Its single GET sends each parameter as a query
 * string entry under the name in its Query annotation. It returns the raw Response, so the caller
 * reads the status and body itself.
 */
package com.zt.jrebel.android.license.signup;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface SignupEndpoint {

    /**
     * Because it returns Response instead of taking a Callback, Retrofit runs this call
     * synchronously on the calling thread.
     */
    @GET("/registrations/add-jra-2017-signup.php")
    Response getTrialLicense(@Query("license_type") String licenseType,
                             @Query("version_code") int pluginVersion,
                             @Query("first_name") String firstName,
                             @Query("last_name") String lastName,
                             @Query("organization") String organization,
                             @Query("email") String email,
                             @Query("phone") String phoneNumber,
                             @Query("registered_via") String registeredVia);

}
