package com.midaza.gl.data.impl;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>Sends each request to the base given by the system property {@code midaza.service.url}
 * (scheme, host and port), keeping its own path and query. Unset or empty: the request goes
 * out unchanged.</p>
 */
public final class ServiceUrlInterceptor implements Interceptor {

    private static final String SERVICE_URL_PROPERTY = "midaza.service.url";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read on every request: the shared client may be built before the property is set.
        String base = System.getProperty(SERVICE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl target = HttpUrl.parse(base);
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
