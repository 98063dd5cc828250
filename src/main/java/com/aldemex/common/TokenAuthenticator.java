/*
 * OkHttp authenticator: when a response asks for authentication, it returns a copy of the original
 * request with the KeyValues.TOKEN header set to newAccessToken, and OkHttp then retries with that
 * copy.
 */
package com.aldemex.common;

import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {
    private String newAccessToken;

    @Nullable
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request newRequest = response.request().newBuilder()
                .header(KeyValues.TOKEN, newAccessToken)
                .build();
        return newRequest;
    }
}
