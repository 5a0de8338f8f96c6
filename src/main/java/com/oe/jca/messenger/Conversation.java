/*
 * Holds a conversation's message IDs keyed by timestamp in ascending order, and its sender IDs.
 */
package com.oe.jca.messenger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Conversation {
    private final Map<Long, Long> timeStampToMessageIDsMap = new TreeMap<>();
    private final Set<Long> senderIDs = new HashSet<>();
}
