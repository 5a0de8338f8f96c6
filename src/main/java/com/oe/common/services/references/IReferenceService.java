/*
 * The default getList method does the whole fetch: it refreshes the user session, sends a GET for
 * the first page, parses the JSON array, builds one T per element by reflection and passes the
 * list to the consumer. Implementers only supply getRefName and must name the element type
 * directly in their implements clause, because getRefClass reads T from there at run time.
 */
package com.oe.common.services.references;

import com.oe.common.model.LoginContext;
import com.oe.common.model.references.CommonReference;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one server reference collection, /v1/&lt;refName&gt;. Implementers name the collection;
 * the element type T is taken from the type argument they give this interface, and is built with
 * its (JSONObject) constructor.
 */
public interface IReferenceService<T extends CommonReference> {

    String getRefName();

    /**
     * Fetches the first 100 entries with the user's token and hands them to consumer on the
     * calling thread.
     */
    default void getList(Consumer<? super List<T>> consumer) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        // Only page 1 with a page size of 100 is ever asked for, so entries after the hundredth
        // are never read.
        map.put("page_size", URLEncoder.encode("100", "UTF-8"));
        map.put("page_number", URLEncoder.encode("1", "UTF-8"));

        // The session is refreshed before the token is read, so the request carries the current
        // token.
        LoginTaskUtil.freshenAuthenticated();
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/" + getRefName(), map, authToken).get();

        // The body is a bare JSON array; wrapped under a key so JSONObject can parse it.
        JSONArray array = new JSONObject("{mykey:" + HttpUtil.getResult(response) + "}").getJSONArray("mykey");
        Class<T> refClass = getRefClass();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // T needs a public constructor that takes a JSONObject. Without one, the reflection
            // exception propagates and the consumer is never called.
            list.add(refClass.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
        }
        consumer.accept(list);
    }

    /**
     * The class given as T where the implementing class declares IReferenceService&lt;T&gt;.
     */
    @SuppressWarnings("unchecked")
    private Class<T> getRefClass() {
        // getGenericInterfaces lists only the interfaces the runtime class itself declares. A
        // subclass of an implementer, or a raw IReferenceService declaration, reaches the
        // IllegalStateException.
        for (Type type : getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == IReferenceService.class) {
                return (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalStateException(getClass().getName() + " does not declare IReferenceService<T>");
    }
}
