/*
 * Maps between the app's enums and the enums of the protobuf Mobile messages. Request status is
 * mapped both ways, and schedule entry type only from the app to the proto side. Each method
 * passes null through as null, maps by matching constant, and throws RuntimeException for any
 * value without a case. A constant added on either side therefore needs a case here before it can
 * be converted.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequest.Status;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockEntry.EntryType;

public final class CommunicationUtil {

    private CommunicationUtil() {
    }

    public static CommunicationRequestStatus convertCommunicationRequestStatus(Status src) {
        CommunicationRequestStatus ret;
        if (src == null) {
            return null;
        }
        switch (src) {
        case OPEN:
            ret = CommunicationRequestStatus.OPEN;
            break;
        case ACCEPTED:
            ret = CommunicationRequestStatus.ACCEPTED;
            break;
        case DENIED:
            ret = CommunicationRequestStatus.DENIED;
            break;
        default:
            // Any proto status other than the three listed ends here.
            throw new RuntimeException();
        }
        return ret;
    }

    public static Status convertCommunicationRequestStatus(CommunicationRequestStatus src) {
        Status ret;
        if (src == null) {
            return null;
        }
        switch (src) {
        case OPEN:
            ret = Status.OPEN;
            break;
        case ACCEPTED:
            ret = Status.ACCEPTED;
            break;
        case DENIED:
            ret = Status.DENIED;
            break;
        default:
            // Any app status other than the three listed ends here.
            throw new RuntimeException();
        }
        return ret;
    }

    public static EntryType convertScheduleEntryType(ScheduleEntryType src) {
        EntryType ret;
        if (src == null) {
            return null;
        }
        switch (src) {
        case STOP:
            ret = EntryType.STOP;
            break;
        case PAUSE_STOP:
            ret = EntryType.PAUSE_STOP;
            break;
        case PAUSE_START:
            ret = EntryType.PAUSE_START;
            break;
        case START:
            ret = EntryType.START;
            break;
        default:
            // Any ScheduleEntryType constant other than the four listed ends here.
            throw new RuntimeException();
        }
        return ret;
    }

}
