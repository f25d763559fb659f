/*
 * Plain event carrying only its source, handed to the GlobalEventListener callbacks.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.event;

import java.util.EventObject;

public class GlobalEvent extends EventObject {

    public GlobalEvent(Object source) {
        super(source);
    }
}
