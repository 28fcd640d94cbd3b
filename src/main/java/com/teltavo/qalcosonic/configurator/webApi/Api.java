/*
 * Declares the Retrofit endpoints for the login server: one posts a User as the request body, and
 * the other fetches a user's roles using an Authorization header.
 */
package com.teltavo.qalcosonic.configurator.webApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Api {


    @POST("authorization")
    Call<UserInfo> postUser(@Body User data);

    @GET("authorization/roles/{userName}")
    Call<UserInfo> getRoles(@Header("Authorization") String authHeader, @Path("userName") String name);
}
