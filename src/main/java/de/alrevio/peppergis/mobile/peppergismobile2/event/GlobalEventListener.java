package de.alrevio.peppergis.mobile.peppergismobile2.event;

/**
 * Called by GlobalEventHandler synchronously on the thread that fires the event.
 */
public interface GlobalEventListener {

    /**
     * Is fired, when the current user data has changed
     * @param globalEvent the corresponding global event object
     */
    public void userDataChanged(GlobalEvent globalEvent);

    /**
     * Is fired, when the current request data has changed
     * @param globalEvent the corresponding global event object
     */
    public void requestsChanged(GlobalEvent globalEvent);
}
