/*
 * Small JavaFX view helpers that keep no state; each acts only on the nodes, lists or events
 * passed to it. The two key helpers install event filters, so they run before the target's own key
 * handling and consume only the keys they handle.
 */
package com.oe.common.util;

import com.sun.javafx.scene.control.behavior.FocusTraversalInputMap;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class UiUtil {

    /**
     * Sets the same distance on all four anchors, so inside an AnchorPane the node stretches with
     * the pane.
     */
    public static void anchorAll(Node node, double distance) {
        AnchorPane.setBottomAnchor(node, distance);
        AnchorPane.setTopAnchor(node, distance);
        AnchorPane.setRightAnchor(node, distance);
        AnchorPane.setLeftAnchor(node, distance);
    }

    /**
     * Scans from the end and removes only the last item whose user data equals userData. Items
     * with null user data are skipped, so a null argument removes nothing.
     */
    public static void removeMenuItemByUserData(List<MenuItem> items, Object userData) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i)
                    .getUserData() != null && items.get(i)
                    .getUserData()
                    .equals(userData)) {
                items.remove(i);
                break;
            }
        }
    }

    /**
     * A primary-button click at the origin with a click count of 1, every modifier and button flag
     * true, and no pick result.
     */
    public static MouseEvent createMouseClickedEvent() {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0d, 0d, 0d, 0d, MouseButton.PRIMARY, 1, true, true, true, true, true, true, true, true, true, true, null);
    }

    /**
     * PAGE_UP and PAGE_DOWN move the ScrollPane by the same step in opposite directions; other
     * keys pass through untouched.
     */
    public static void installPageUpDownBehavior(Node receiver, ScrollPane scrollPane, Pane child) {
        receiver.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.PAGE_UP) {
                // The vvalue range spans the content less the viewport, so one page is the viewport
                // height over that, e.g. 200 px over 1000 - 200 px moves 0.25 per press; content
                // under two viewports high is crossed in one press.
                double delta = scrollPane.getHeight() / Math.max(child.getHeight() - scrollPane.getHeight(), scrollPane.getHeight());
                scrollPane.setVvalue(scrollPane.getVvalue() - delta);
                event.consume();
            } else if (event.getCode() == KeyCode.PAGE_DOWN) {
                double delta = scrollPane.getHeight() / Math.max(child.getHeight() - scrollPane.getHeight(), scrollPane.getHeight());
                scrollPane.setVvalue(scrollPane.getVvalue() + delta);
                event.consume();
            }
        });
    }

    @SuppressWarnings("restriction")
    public static void installTabNextBehavior(TextArea textarea) {
        textarea.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
                if (ke.getCode() == KeyCode.TAB) {
                    if (textarea.getSkin() != null) {
                        if (ke.isControlDown()) {
                            textarea.replaceSelection("\t");
                        } else if (ke.isShiftDown()) {
                            FocusTraversalInputMap.traversePrevious(ke);
                        } else {
                            FocusTraversalInputMap.traverseNext(ke);
                        }
                        // Consumed only once the skin is installed; otherwise the default Tab
                        // handling still runs.
                        ke.consume();
                    }
                }
            }
        });
    }


}
