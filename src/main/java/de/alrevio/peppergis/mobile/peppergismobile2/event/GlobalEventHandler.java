/*
 * Keeps one static listener list shared by the whole process and calls each listener, in the order
 * added, when user data or requests are reported as changed.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.event;

import java.util.LinkedList;
import java.util.List;

public class GlobalEventHandler {

    /**
     * Not synchronized; a listener added twice is called twice, and one remove drops only one
     * entry.
     */
    private static List<GlobalEventListener> listeners = new LinkedList<>();

    public static void fireUserDataChanged(GlobalEvent globalEvent) {
        listeners.forEach(globalEventListener -> globalEventListener.userDataChanged(globalEvent));
    }

    public static void fireRequestsChanged(GlobalEvent globalEvent) {
        listeners.forEach(globalEventListener -> globalEventListener.requestsChanged(globalEvent));
    }

    public static void addGlobalEventListener(GlobalEventListener globalEventListener) {
        listeners.add(globalEventListener);
    }

    public static void removeGlobalEventListener(GlobalEventListener globalEventListener) {
        listeners.remove(globalEventListener);
    }
}
