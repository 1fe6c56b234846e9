package com.beldevan.scan;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client of the intel server's REST api.
 */
public class CustomerRestClient {

    /**
     * POSTs the JSON body to baseUrl + path with the customer token; the answer's body is read
     * before the client is closed.
     */
    public Response getResponse(String baseUrl, String path, String json, String token) {
        Client client = ClientBuilder.newClient();
        try {
            Response response = client.target(baseUrl).path(path).request()
                    .header("X-Authorization", token)
                    .post(Entity.json(json));
            response.bufferEntity();
            return response;
        } finally {
            client.close();
        }
    }
}
