/*
 * Refreshes the user session and sends the whole map as one JSON object in a single PUT. The map
 * is kept by reference, so changes made before call runs are sent.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.HashMap;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Writes changed global properties: PUT /v1/global_properties with the JSON object
 * {"key": "text", …}, with the user's session. An empty text clears a value.
 */
public class PropSetManyTask extends CommonTask<Void> {
    private final HashMap<String, String> values;

    public PropSetManyTask(HashMap<String, String> values) {
        super("PropSetManyTask", "set");
        this.values = values;
    }

    @Override
    public Void call() throws Exception {
        LoginTaskUtil.freshenAuthenticated();
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/global_properties", authToken)
                .put(Entity.entity(new JSONObject(values).toString(), MediaType.APPLICATION_JSON));
        // Only the checks HttpUtil makes matter; the response text is discarded.
        HttpUtil.getResult(response);
        return null;
    }
}
