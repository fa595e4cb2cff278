/*
 * Declares the REST endpoints as a Retrofit interface that Application.getRestService turns into a
 * proxy against the configured base URL. Each method sends the same two fixed headers. secretKey
 * and authentication carry their results only in response headers, so they return Call<Void>.
 * status, zip and notify are addressed by the endpoint id from authentication and authorized with
 * the UUID and auth token headers.
 */
package com.renratro.android.mobilerecovery.att;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RestService {
    /**
     * The leading slash makes each path absolute, so it replaces any path in the base URL and
     * keeps only its host.
     */
    @HEAD("/v1/security/secretKey")
    @Headers({
            "x-fa-mode:standalone",
            "x-fa-request-id:DVYX1DOU"
    })
    Call<Void> secretKey();

    @POST("/v1/security/authenticate")
    @Headers({
            "x-fa-mode:standalone",
            "x-fa-request-id:DVYX1DOU"
    })
    Call<Void> authentication(
            @Header("x-fa-uuid") String uuid,
            @Header("x-fa-authorization") String authString);

    /**
     * Gson maps the JSON response onto StatusResponseBody; fields absent from the JSON stay null
     * or zero.
     */
    @GET("/v1/status/{endpoint_id}")
    @Headers({
            "x-fa-mode:standalone",
            "x-fa-request-id:DVYX1DOU"
    })
    Call<StatusResponseBody> status(
            @Header("x-fa-uuid") String uuid,
            @Header("x-fa-auth-token") String token,
            @Path("endpoint_id") String endpointId
    );

    @Headers({
            "x-fa-mode:standalone",
            "x-fa-request-id:DVYX1DOU"
    })
    @POST("/v1/zip/{endpoint_id}")
    Call<ZipRequestResponseBody> zip(
            @Header("x-fa-uuid") String uuid,
            @Header("x-fa-auth-token") String token,
            @Path("endpoint_id") String endpointId
    );

    @Headers({
            "x-fa-mode:standalone",
            "x-fa-request-id:DVYX1DOU"
    })
    @POST("/v1/notify/{endpoint_id}")
    Call<ResponseBody> notify(
            @Header("x-fa-uuid") String uuid,
            @Header("x-fa-auth-token") String token,
            @Path("endpoint_id") String endpointId,
            @Body NotifyRequestBody requestBody
    );
}
