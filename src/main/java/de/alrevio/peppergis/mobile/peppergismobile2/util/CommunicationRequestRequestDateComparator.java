/*
 * Orders communication requests by request date. Ties between requests that are not equal are
 * broken by id, so that distinct requests with the same date never compare as 0, which keeps both
 * in a sorted set. INSTANCE is the shared instance.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.CommunicationRequest;

import java.util.Comparator;

public class CommunicationRequestRequestDateComparator implements Comparator<CommunicationRequest> {

    public static final CommunicationRequestRequestDateComparator INSTANCE = new CommunicationRequestRequestDateComparator();

    protected CommunicationRequestRequestDateComparator() {
    }

    @Override
    public int compare(CommunicationRequest o1, CommunicationRequest o2) {
        int ret = o1.getRequestDate().compareTo(o2.getRequestDate());
        // Same date and equal objects give 0; same date and unequal objects fall back to comparing
        // ids.
        if (ret == 0 && !o1.equals(o2)) {
            return o1.getId().compareTo(o2.getId());
        }
        else {
            return ret;
        }
    }

}
