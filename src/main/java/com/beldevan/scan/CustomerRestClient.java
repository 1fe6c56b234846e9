package com.beldevan.scan;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client of the intel server's REST api.
 */
public class CustomerRestClient {

    /**
     * POSTs the JSON body to baseUrl + path with the customer token.
     */
    public Response getResponse(String baseUrl, String path, String json, String token) {
        // A new JAX-RS client is built on each call. The returned Response is the caller's to read
        // and close.
        return ClientBuilder.newClient()
                .target(baseUrl).path(path).request()
                .header("X-Authorization", token)
                .post(Entity.json(json));
    }
}
