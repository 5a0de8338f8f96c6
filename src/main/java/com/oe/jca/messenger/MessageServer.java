package com.oe.jca.messenger;

import com.oe.common.model.LoginContext;
import com.oe.common.services.RestClient;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.http.annotation.Obsolete;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to make calls to the REST server for messages.
 */
public class MessageServer {
    private static final Logger log =
            LoggerFactory.getLogger( MessageServer.class );

    /**
     * Constructor to instantiate a rest client
     */
    public MessageServer () {
        // Every request in this class goes through the RestClient obtained here.
        client = RestClient.getInstance();
    }

    /**
     * Relative paths passed to client.buildRequest; per-message paths append "/" and the ID, so ID
     * 42 gives "v1/messages/42".
     */
    private static String api_url_messages = "v1/messages";
    private static String api_url_people = "v1/people";

    private RestClient client;
    private AddresseeHandler addresseeHandler = null;

    /**
     * Fetches the address book from the server and keeps it in this server's addressee handler
     * @return the address book as sent from the server
     * @throws Exception if freshen authentication fails for any reason
     */

    public String initializeAddresseeHandler() throws Exception {
        // Authentication is refreshed before the request; if it throws, no request is sent.
        LoginTaskUtil.freshenAuthenticated();
        String serverResponse = HttpUtil.getResult(client.buildRequest( api_url_people ).get() );
        if (null == addresseeHandler) {
            addresseeHandler = new AddresseeHandler();
        }
        addresseeHandler.updateAddressees(serverResponse);
        return serverResponse;
    }

    /**
     * Queries a single message by its ID and prints the result
     * @param messageID the message ID with which to query the server
     * @throws Exception if freshen authentication fails for any reason
     */
    public void getMsgByID(Long messageID) throws Exception{
        LoginTaskUtil.freshenAuthenticated();
        // Here the ID is a path segment, while getMessageByID puts it in the parameter map
        // instead.
        String api_url_get = api_url_messages + "/" + messageID;
        Response response = client.buildRequest( api_url_get ).get();
        String result = HttpUtil.getResult(response);

        result = HttpUtil.getResult(response);
        System.out.println("\n\n\nGet " + messageID + " : " + result);
    }

    /**
     * Returns a single message based on an ID
     * @param id the message ID with which to query the server
     * @return the message by id as sent from the server
     * @throws Exception if freshen authentication fails for any reason
     */
    public String getMessageByID(Long id) throws Exception {
        // Each of these calls refreshes authentication again before the message request is built.
        LoginTaskUtil.freshenAuthenticated();
        initializeAddresseeHandler();
        getCurrentUserID();

        Map<String, String> map = new HashMap<>();

        // The ID goes in the parameter map rather than in the path.
        map.put("id", Long.toString(id));
        return HttpUtil.getResult(client.buildRequest( api_url_messages, map ).get());
    }

    /**
     * Fetches messages including archived ones; lastUpdateAt must not be null, and an empty string
     * means no time filter, so everything is returned.
     */
    public String retrieveAllMessages(String lastUpdateAt) throws Exception{
        LoginTaskUtil.freshenAuthenticated();

        Map<String, String> map = new HashMap<>();

        map.put("include_archived", "true");
        // With a non-empty value, e.g. an ISO-8601 timestamp, only messages since that time are
        // requested.
        if(!lastUpdateAt.isEmpty()){
            map.put("filter_by_since_time", lastUpdateAt);
        }

        return HttpUtil.getResult(client.buildRequest( api_url_messages, map ).get());
    }

    /**
     * Returns a List of all recent messages, or fills the given map instead
     * @return all messages as sent from the server, or null if a map was given
     * @throws Exception if freshen authentication fails for any reason
     */
    @Obsolete
    public List<Message> retrieveAllMessages(boolean includeArchived, 
            Map<Long, Message> mapForMessages) throws Exception{
        System.out.println(
                 "retrieve current user id as follows:" + 
                "message.se(LoginContext.inst().getAuthUser().getUser().formatFullName());");
        
        if(null == addresseeHandler) {
            System.out.println("addresseeHandler is null ??");
        }
        LoginTaskUtil.freshenAuthenticated();
        // The same user ID is handed to every Message built below.
        Long currentUserID = getCurrentUserID();

        List<Message> messages = new ArrayList<>();

        Map<String, String> map = new HashMap<>();

        map.put("include_archived", includeArchived?"true":"false");
        System.out.println("Server map is done");

        for(Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
        }

        JSONObject res = new JSONObject(HttpUtil.getResult(
                client.buildRequest( api_url_messages, map ).get()));

        System.out.println("\n\n\n" + res + "\n\n\n\ntoString" +
                "\n" + res.toString() + "\n\n\n");

        // org.json throws a JSONException if this key, or "messages" below, is missing from the
        // response.
        String retrievedAt = res.getString("retrieved_at_iso8601");

        System.out.println("\n\nUse this time stamp:" +
                "\n"+retrievedAt+"\n\n");

        JSONArray messagesArray = res.getJSONArray("messages");
        // With no map, messages are collected into the returned list; with a map, they are put
        // into it keyed by message ID, an existing entry with the same ID is replaced, and null is
        // returned.
        if(mapForMessages == null) {
            for(Object obj: messagesArray){
                // Assumes every array element is a JSON object; anything else fails the cast.
                JSONObject json = (JSONObject) obj;

                Message msg = new Message(json, addresseeHandler, currentUserID);
                messages.add(msg);
            }
        }
        else{
            for(Object obj: messagesArray){
                JSONObject json = (JSONObject) obj;

                Message msg = new Message(json, addresseeHandler, currentUserID);
                mapForMessages.put(msg.getMessageID(), msg);
            }
            return null;
        }

        return messages;
    }

    /**
     * Wrapper method to delete a Message using the HTTP delete call
     * @param messageID the message ID by which to discriminate the deletion
     * @throws Exception if freshen authentication fails for any reason
     */
    public void deleteMessage(Long messageID) throws Exception {
        LoginTaskUtil.freshenAuthenticated();
        String api_url_delete = api_url_messages + "/" + messageID;
        System.out.println("api_url_delete is :  "+api_url_delete);
        // Sends HTTP DELETE; the response body is read and discarded.
        Response response = client.buildRequest( api_url_delete ).delete();
        HttpUtil.getResult(response);
    }
    
    /**
     * Wrapper to make the updateAttributes call to the server using the 
     * current settings of the Message
     * @param message the message to update
     * @return the attributes as sent from the server
     * @throws Exception if freshen authentication fails for any reason
     */
    public String updateAttributes(Message message) throws Exception{
        LoginTaskUtil.freshenAuthenticated();
        JSONObject params = message.updateAttributes();

        // Message ID 7 gives "v1/messages/7/update_attributes"; the body is the JSON from
        // message.updateAttributes(), sent by PUT.
        String api_url_update =
                api_url_messages + "/" + message.getMessageID() +
                        "/update_attributes";
        System.out.println("updating to this:  " + params.toString());

        return HttpUtil.getResult(client.buildRequest(api_url_update)
                .put(Entity.entity(params.toString(), "application/json")));
    }

    /**
     * Wrapper method to send a message to the server
     * @param m the message to update
     * @param isDraft whether to turn the draft switch on
     * @throws Exception on error to freshen authentication
     * @return the server response on a successful send / load
     */
    public String sendMessage(Message m,boolean isDraft) throws Exception{
        // The draft flag only affects the JSON built by the message; the request is the same POST
        // either way.
        return sendMessage(m.toJson(isDraft));
    }
        
    /**
     * Wrapper method to send a message to the server based on the parameters
     * @param params the parameters by which to discriminate the sending
     * @throws Exception on error to freshen authentication
     * @return the result from the server
     */
    public String sendMessage(JSONObject params) throws Exception{
        LoginTaskUtil.freshenAuthenticated();
        getCurrentUserID();

        String response = HttpUtil.getResult(client.buildRequest( api_url_messages )
                .post( Entity.entity( params.toString(), "application/json" ) ));
        System.out.println("clear");
        System.out.println(response);
        System.out.println("stop");
        return response;

    }

    /**
     * Getter method for the internal {@link #addresseeHandler}
     * @return the internal addresseeHandler
     * @throws Exception if the call to {@link #initializeAddresseeHandler()} fails
     */
    public AddresseeHandler getAddresseeHandler() throws Exception {
        initializeAddresseeHandler();
        return addresseeHandler;
    }

    /**
     * Method to get the current user ID from the login context
     * @return the asserted current user ID
     * @throws Exception on call to {@link LoginTaskUtil#freshenAuthenticated()}
     */
    public Long getCurrentUserID()  throws Exception{
        LoginTaskUtil.freshenAuthenticated();
        // Runs after the refresh so the login context holds a current authenticated user; a
        // missing user or user object fails here.
        return LoginContext.inst().getAuthUser().getUser().getId();

    }

    /**
     * Method to make a call to the server to update whether Message is read
     * @param m the message to update
     * @param isSetUnread if the message is to be marked as unread
     * @return the message as re-read from the server, or "" on error
     */
    public String updateIsRead(Message m, boolean isSetUnread) {
        // The local flag is set before the request so updateAttributes sends the new state; it is
        // not reverted if the request fails.
        m.setUnreadMessage(isSetUnread);
        try {
            updateAttributes(m);
            // Re-reads the message so the caller gets the server's copy after the update.
            return getMessageByID(m.getMessageID());
        } catch (Exception e) {
            // Any failure, including authentication, ends up returning "", so callers must treat
            // "" as failure.
            e.printStackTrace();
        }
        return "";
    }
}
