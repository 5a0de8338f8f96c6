/*
 * An immutable pair of a JAX-RS Response and the body already read from it; the one-argument
 * constructor leaves the body null.
 */
package com.oe.common.project;

import javax.ws.rs.core.Response;

/**
 * The outcome of a project server call: the HTTP response (failures carry a "reason" header) and
 * the body read from it, if any.
 */
public class ServerResponse<T> {
    private final Response response;
    private final T body;

    public ServerResponse(Response response) {
        this(response, null);
    }

    public ServerResponse(Response response, T body) {
        this.response = response;
        this.body = body;
    }

    public Response getResponse() {
        return response;
    }
}
