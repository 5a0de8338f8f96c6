/*
 * Performs the REST calls behind the tag cache against the v1/tags endpoint through the shared
 * RestClient. Each method first calls LoginTaskUtil.freshenAuthenticated, then lists tags from a
 * JSON array, posts a new tag as a form, or deletes one by id. Responses go through
 * HttpUtil.getResult, and JSON replies become AnnoTag objects.
 */
package com.oe.jca.services;

import com.oe.common.services.RestClient;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.AnnoTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagServer{

	private static String api_url = "v1/tags";
	private RestClient client = RestClient.getInstance();

	public TagServer(){
	}

	public List<AnnoTag> retrieveTags(String filter) throws Exception{
	    LoginTaskUtil.freshenAuthenticated();
		List<AnnoTag> list = new ArrayList<AnnoTag>();

		// A null filter passes a null map to buildRequest; otherwise the filter goes in under the
		// key filter_by.
		Map<String, String> map = null;
		if (filter != null){
			map = new HashMap<String, String>();
			map.put("filter_by", filter);
		}

		JSONArray res = new JSONArray(HttpUtil.getResult(client.buildRequest(api_url, map).get()));
		// Each array element is cast to JSONObject, so an element that is not an object throws
		// ClassCastException.
		for(Object obj : res){
			JSONObject json = (JSONObject) obj;
			list.add(new AnnoTag(json));
		}
		return list;
	}

	public AnnoTag sendTag(AnnoTag annoTag) throws Exception{
        LoginTaskUtil.freshenAuthenticated();
		MultivaluedStringMap map = new MultivaluedStringMap();
		// Only value and description are posted; the returned tag is built from the server's JSON
		// reply.
		map.putSingle("value", annoTag.getValue());
		map.putSingle("description", annoTag.getDescription());
		Response post = client.buildRequest(api_url).post(Entity.form(new Form(map)));
		JSONObject jsonObject = new JSONObject(HttpUtil.getResult(post));
		return new AnnoTag(jsonObject);
	}

	public void removeTag(AnnoTag tag) throws Exception{
        LoginTaskUtil.freshenAuthenticated();
        // The id is appended as a path segment, so id 42 gives v1/tags/42.
        Response response = client.buildRequest(api_url + "/" + tag.getId()).delete();	    
	    // The body returned by getResult is not used.
	    HttpUtil.getResult(response);
	}

}
