/*
 * Declares the login endpoint and two Gson-backed Retrofit clients, one for production and one for
 * the test service. LoginActivity chooses one per attempt and sends the Basic credentials in the
 * Authorization header.
 */
package ca.calsavio.mobile;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface LoginService {
    static Retrofit retrofitProd = new Retrofit.Builder()
            .baseUrl(Config.getProdServiceUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    static Retrofit retrofitTest = new Retrofit.Builder()
            .baseUrl(Config.getTestServiceUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * The relative path is resolved against the chosen client's base URL.
     */
    @GET("login/basicAuth")
    Call<JsonObject> login(@Header("Authorization") String credentials);
}
