/*
 * Keeps a process-wide cache of annotation tags keyed by id in an observable map, kept in step
 * with the server through a TagServer. updateFromServer reloads the whole map at most once per
 * updateInterval minutes, while addTag and removeTag change both the server and the map. Lookup by
 * id falls back to a placeholder tag, and lookup by name falls back to null.
 */
package com.oe.jca.services;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoTag;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagManager{
    private static final Logger log = LoggerFactory.getLogger(TagManager.class);

    /**
     * Minimum gap, in minutes, between two reloads in updateFromServer.
     */
    private int updateInterval = 1; // minutes
    /**
     * Starting at Instant.MIN makes the first updateFromServer call always reload.
     */
    private Instant lastUpdated = Instant.MIN;

    private static TagManager instance = new TagManager();

    public static TagManager inst(){
        return instance;
    }

    private final ObservableMap<Long, AnnoTag> tags = FXCollections.observableHashMap();
    private final TagServer server = new TagServer();

    private TagManager(){
    }

    public ObservableMap<Long, AnnoTag> getTags(){
        return tags;
    }

    public AnnoTag addTag(String name, String description){
        // The new tag carries the current time in milliseconds and the current user id as a
        // string.
        AnnoTag annoTag = new AnnoTag(name, description, System.currentTimeMillis(),
                Long.toString(LoginContext.inst().getCurrentUserId()));
        try{
            // The map stores the tag the server returns, keyed by the id found on that returned
            // tag.
            AnnoTag tag = server.sendTag(annoTag);
            tags.put(tag.getId(), tag);
            return tag;
        } catch (Exception e){
            // failure is reported to the caller as null
        }
        return null;
    }

    public void removeTag(AnnoTag tag) throws Exception{
        // The tag leaves the local map before the server call, and an exception from that call
        // propagates to the caller.
        tags.remove(tag.getId());
        server.removeTag(tag);
    }
    
    public AnnoTag getTagById(Long id){
        if (tags.containsKey(id)){
            return tags.get(id);
        }else{
           // An unknown id yields a new placeholder tag from a localized format containing the id;
           // it is not added to the map.
           return new AnnoTag(String.format(JcaRes.get("breach.tag.unknown"), id ));
        }
    }    
    
    public AnnoTag getTagByName(String name){
        for(AnnoTag annoTag: tags.values()){
            // Matching ignores case and returns the first hit in map iteration order.
            if (annoTag.getValue().equalsIgnoreCase(name)){
                return annoTag;
            }
        }
        return null;
    }

    public void updateFromServer(String filter){
        // The check ignores the filter, so with the 1-minute interval a call 30 seconds after the
        // last successful load returns the old tags, even for a different filter.
        if (Instant.now().isBefore(lastUpdated.plus(updateInterval, ChronoUnit.MINUTES))){
            // less than updateInterval minutes since last update
            return;
        }
        // Clearing comes before the fetch, so on failure the map stays empty and lastUpdated is
        // not advanced, letting the next call retry at once.
        tags.clear();
        try{
            for(AnnoTag tag : server.retrieveTags(filter)){
                tags.put(tag.getId(), tag);
            }
            lastUpdated = Instant.now();
        } catch(Exception e){
            log.error("Error updating tags from server: " + e.toString());
            Message.error(Res.get("message.title.error"), e.getMessage());
        }
    }

}
