/*
 * Checks the order in which WorkspaceManager calls the load and unload hooks of cached screens.
 * Each Screen is a StackPane that acts as its own controller and appends every hook call to the
 * shared calls list. Every test shows a screen first, clears calls, then asserts the exact hook
 * sequence and the manager's single child. An unload that throws CantUnloadPaneException must stop
 * the switch.
 */
package com.oe.common.framework.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkspaceManagerTest {
    /**
     * Shared by both screens, so the assertions see the relative order of hooks across screens.
     */
    private final List<String> calls = new ArrayList<>();
    private WorkspaceManager<String> wsm;
    private Screen a;
    private Screen b;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may run only once per JVM; the IllegalStateException it throws when the
        // toolkit is already up is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
    }

    @BeforeEach
    void setUp() {
        wsm = new WorkspaceManager<>(null);
        a = new Screen("a");
        b = new Screen("b");
        // Each screen is registered as both its view and its controller under its own key.
        wsm.cache("a", a, a);
        wsm.cache("b", b, b);
        // Cleared so that hooks run while caching do not count toward the assertions.
        calls.clear();
    }

    @Test
    void switchingUnloadsTheCurrentScreenThenLoadsTheNextIntoTheManager() {
        assertTrue(wsm.show("a"));
        calls.clear();

        assertTrue(wsm.show("b"));

        assertEquals(List.of("a.beforeUnload", "a.afterUnload", "b.beforeLoad", "b.afterLoad"), calls);
        assertEquals(List.of(b), wsm.getChildrenUnmodifiable());
        assertSame(wsm, b.loadedInto);
        assertSame(wsm, b.manager);
    }

    @Test
    void showingTheCurrentKeyAgainReloadsIt() {
        wsm.show("a");
        calls.clear();

        assertTrue(wsm.show("a"));

        assertEquals(List.of("a.beforeUnload", "a.afterUnload", "a.beforeLoad", "a.afterLoad"), calls);
        assertEquals(List.of(a), wsm.getChildrenUnmodifiable());
    }

    @Test
    void aRefusedUnloadKeepsTheCurrentScreen() {
        wsm.show("a");
        a.refuse = true;
        calls.clear();

        assertFalse(wsm.show("b"));
        // The refusal is repeated through unloadCurrentController, so calls ends with two
        // beforeUnload entries and no afterUnload.
        assertFalse(wsm.unloadCurrentController());

        assertEquals(List.of("a.beforeUnload", "a.beforeUnload"), calls);
        assertEquals(List.of(a), wsm.getChildrenUnmodifiable());
    }

    @Test
    void anUnknownKeyIsRefusedWithoutUnloading() {
        wsm.show("a");
        calls.clear();

        assertFalse(wsm.show("unknown"));

        // An unknown key is refused before any of the current screen's unload hooks run.
        assertEquals(List.of(), calls);
        assertEquals(List.of(a), wsm.getChildrenUnmodifiable());
    }

    @Test
    void unloadCurrentControllerRunsOnlyTheUnloadHalfAndAllowsALaterShow() {
        wsm.show("a");
        calls.clear();

        assertTrue(wsm.unloadCurrentController());
        assertEquals(List.of("a.beforeUnload", "a.afterUnload"), calls);
        // After a bare unload the old screen remains the manager's child until a later show
        // replaces it.
        assertEquals(List.of(a), wsm.getChildrenUnmodifiable());

        assertTrue(wsm.show("b"));
        assertEquals(List.of(b), wsm.getChildrenUnmodifiable());
    }

    /**
     * A screen that is its own controller and records the hooks called on it.
     */
    private class Screen extends StackPane implements IWorkspaceController<String> {
        private final String name;
        /**
         * When true, onBeforeUnload throws, which the manager reports as false from show and from
         * unloadCurrentController.
         */
        boolean refuse;
        WorkspaceManager<String> manager;
        Pane loadedInto;

        Screen(String name) {
            this.name = name;
        }

        @Override
        public void setManager(WorkspaceManager<String> manager) {
            this.manager = manager;
        }

        @Override
        public void setRoot(Parent root) {
        }

        @Override
        public void onBeforeLoad() {
            calls.add(name + ".beforeLoad");
        }

        @Override
        public void onAfterLoad(Pane pane) {
            // Records the pane passed in, so a test can check that it is the manager itself.
            loadedInto = pane;
            calls.add(name + ".afterLoad");
        }

        @Override
        public void onBeforeUnload() throws CantUnloadPaneException {
            calls.add(name + ".beforeUnload");
            if (refuse) {
                throw new CantUnloadPaneException("invalid input");
            }
        }

        @Override
        public void onAfterUnload() {
            calls.add(name + ".afterUnload");
        }
    }
}
