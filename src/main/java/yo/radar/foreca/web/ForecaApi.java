/*
 * Retrofit description of three radar service calls: a login with user and password that returns a
 * token, a capabilities query, and a tile image download. The capabilities and tile calls take the
 * Authorization header value built from that token.
 */
package yo.radar.foreca.web;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ForecaAuthToken;

public interface ForecaApi {

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> fetchTile(
            @Path("z") int zoom,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String requestTime,
            @Path("id") int id,
            @Header("Authorization") String authorization);

    @GET("api/v1/capabilities")
    Call<CapabilitiesData> fetchCapabilities(@Header("Authorization") String authorization);

    @POST("authorize/token")
    Call<ForecaAuthToken> authorize(@Query("user") String user, @Query("password") String password);
}
