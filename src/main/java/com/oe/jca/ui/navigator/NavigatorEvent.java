/*
 * Defines the event class and the event types used for navigation requests. Each type is built
 * from its name alone, so its supertype is EventType.ROOT.
 */
package com.oe.jca.ui.navigator;

import javafx.event.Event;
import javafx.event.EventType;

public class NavigatorEvent extends Event{

    public static EventType<NavigatorEvent> SHOW_THRESHOLD_INVESTIGATION = new EventType<>("SHOW_THRESHOLD_INVESTIGATION");
    public static EventType<NavigatorEvent> ADD_BREACH = new EventType<>("ADD_BREACH");
    public static EventType<NavigatorEvent> ALGORITHM = new EventType<>("ALGORITHM");
    /**
     * Handlers match on this field's object, not on its name, so the name GOTO_ACTION does not
     * affect dispatch.
     */
    public static EventType<NavigatorEvent> ACTION = new EventType<>("GOTO_ACTION");
    public static EventType<NavigatorEvent> ADD_ANOTHER_BREACH = new EventType<>("ADD_ANOTHER_BREACH");
    public static EventType<NavigatorEvent> GOTO_FINISH = new EventType<>("GOTO_FINISH");

    public NavigatorEvent(EventType<? extends Event> eventType){
        super(eventType);
    }
}
