/*
 * Keeps two lazily built Retrofit services over the same base URL with Gson conversion. Each one
 * is cached in a static field after its first build. The getters are synchronized on the class, so
 * concurrent first calls build a single instance of each.
 */
package com.aldemex.common;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST service on KeyValues.API_ENDPOINT: without a token for the signed-out screens,
 * or with the stored access token, read when each request is sent, in the KeyValues.TOKEN header.
 */
public class ApiClient {

    private static ApiInterface apiToken;
    private static ApiInterface authenticateApiToken;

    /**
     * The context is not used; the plain service is built once per process and then reused.
     */
    public static synchronized ApiInterface getApiToken(Context context) {
        if (apiToken == null) {
            apiToken = create(new OkHttpClient());
        }
        return apiToken;
    }

    public static synchronized ApiInterface getAuthenticateApiToken(Context context) {
        if (authenticateApiToken == null) {
            createAuthenticateApiToken(context);
        }
        return authenticateApiToken;
    }

    /**
     * Each call builds a new client and replaces the cached service, while callers that already
     * hold the old one keep using it. Because the token is read on every request, a changed token
     * needs no rebuild.
     */
    public static synchronized ApiInterface createAuthenticateApiToken(Context context) {
        // The application context is kept so the interceptor, which lives as long as the client,
        // does not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any existing header of that name rather than adding a
                        // second one.
                        Request request = chain.request().newBuilder()
                                .header(KeyValues.TOKEN, Utils.getAccessToken(appContext))
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        authenticateApiToken = create(client);
        return authenticateApiToken;
    }

    private static ApiInterface create(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(KeyValues.API_ENDPOINT)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }
}
