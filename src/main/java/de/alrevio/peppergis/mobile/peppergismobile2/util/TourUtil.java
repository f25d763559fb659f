/*
 * Works out a status for each stop and rolls it up to tour parts and tours; it also maps each
 * status to a coloured circle drawable. getTourStatus asks getTourPartStatus for each part, which
 * asks getStopStatus for each stop. All of them load children and forms through the same TourDao.
 * A stop passes when it has an auto GPS perimeter and GPS status DONE, or when a form condition
 * block is met by its stored values. It is then downgraded if any of its values has not been
 * transmitted. isRunnable separately checks a dispatch date against a window of days around now.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TourUtil {

    private TourUtil() {
    }

    public static TourObjectStatus getTourStatus(TourDo tourDo, TourDao dao) {
        List<TourPartDo> tourParts = tourDo.getTourParts(dao);
        // Starting at DONE means a tour with no parts counts as DONE.
        TourObjectStatus currStatus = TourObjectStatus.DONE;
        for (TourPartDo tourPart : tourParts) {
            TourObjectStatus status = TourUtil.getTourPartStatus(tourPart, dao);
            // Precedence is NOT_DONE over NOT_TRANSMITTED over BINARY_NOT_TRANSMITTED over DONE.
            // For example, parts with BINARY_NOT_TRANSMITTED, NOT_TRANSMITTED and
            // BINARY_NOT_TRANSMITTED give BINARY_NOT_TRANSMITTED, then NOT_TRANSMITTED, and the
            // third part leaves NOT_TRANSMITTED in place.
            switch (status) {
                case NOT_DONE:
                    currStatus = TourObjectStatus.NOT_DONE;
                    break;
                case BINARY_NOT_TRANSMITTED:
                    switch (currStatus) {
                        case DONE:
                            currStatus = TourObjectStatus.BINARY_NOT_TRANSMITTED;
                            break;
                        case NOT_DONE:
                            break;
                        default:
                            break;
                    }
                    break;
                case NOT_TRANSMITTED:
                    currStatus = TourObjectStatus.NOT_TRANSMITTED;
                    break;
                default:
                    break;
            }
            // NOT_DONE can no longer change, so the loop stops early and the remaining parts are
            // never loaded.
            switch (currStatus) {
                case NOT_DONE:
                    return currStatus;
                default:
                    break;
            }
        }
        return currStatus;
    }

    public static TourObjectStatus getTourPartStatus(TourPartDo tourPartDo, TourDao dao) {
        List<StopDo> stops = tourPartDo.getStops(dao);
        // Rolls stop statuses up one level with the same precedence as getTourStatus; a part with
        // no stops counts as DONE.
        TourObjectStatus currStatus = TourObjectStatus.DONE;
        for (StopDo stop : stops) {
            TourObjectStatus status = TourUtil.getStopStatus(stop, dao);
            switch (status) {
                case NOT_DONE:
                    currStatus = TourObjectStatus.NOT_DONE;
                    break;
                case BINARY_NOT_TRANSMITTED:
                    switch (currStatus) {
                        case DONE:
                            currStatus = TourObjectStatus.BINARY_NOT_TRANSMITTED;
                            break;
                        case NOT_DONE:
                            break;
                        default:
                            break;
                    }
                    break;
                case NOT_TRANSMITTED:
                    currStatus = TourObjectStatus.NOT_TRANSMITTED;
                    break;
                default:
                    break;
            }
            switch (currStatus) {
                case NOT_DONE:
                    return currStatus;
                default:
                    break;
            }
        }
        return currStatus;
    }

    public static TourObjectStatus getStopStatus(StopDo stopDo, TourDao dao) {
        // A stop is done if its GPS status is done or one condition block of its form is fully met
        boolean gpsImplicated = false;
        // Without an auto GPS perimeter, the GPS status is ignored and only the form can mark the
        // stop as passed.
        if (stopDo.getAutoGpsPerimeter() == null || stopDo.getGpsStatus() != GpsStatus.DONE) {
            Collection<StopServiceValueDo> values = stopDo.getStopServiceValues(dao);
            Map<String, StopServiceValueDo> indexedValues = new HashMap<>();
            // Values are indexed by key so that conditions can look up their target; if two values
            // share a key, the last one the collection yields wins.
            values.forEach((c) -> indexedValues.put(c.getKey(), c));
            FormDo formDo;
            if (stopDo.getFormExternalId() == null) {
                formDo = null;
            } else {
                formDo = dao.getFormByExternalId(stopDo.getFormExternalId());
            }
            if (formDo != null) {
                byte[] formData = formDo.getFormData();
                try {
                    Mobile.Form form = Mobile.Form.parseFrom(formData);
                    // Once the form parses, the stop is held as not done until some block matches,
                    // so a form with no condition blocks leaves the stop NOT_DONE.
                    gpsImplicated = true;
                    for (Mobile.DoneConditionBlock conditionBlock : form.getDoneConditionBlocksList()) {
                        boolean allMatch = true;
                        // All conditions in a block must hold, and any single block is enough. A
                        // condition fails when its target has no value or the value is not in its
                        // allowed list, and a block with no conditions matches at once.
                        for (Mobile.DoneCondition condition : conditionBlock.getDoneConditionsList()) {
                            StopServiceValueDo stopServiceValue = indexedValues.get(condition.getTarget());
                            String value = stopServiceValue == null ? null : stopServiceValue.getValue();
                            if (value == null || !condition.getAllowedValuesList().contains(value)) {
                                allMatch = false;
                                break;
                            }
                        }
                        if (allMatch) {
                            gpsImplicated = false;
                            break;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Stored form data that does not parse makes the status check throw an
                    // unchecked exception instead of returning a status.
                    throw new RuntimeException(e);
                }
            } else {
                // With no form external id, or no form found for it, the stop stays NOT_DONE
                // unless the GPS shortcut applied.
                gpsImplicated = true;
            }
        }
        if (gpsImplicated) {
            return TourObjectStatus.NOT_DONE;
        }
        // Values are loaded again here because the loading above happens only when the GPS
        // shortcut did not apply.
        Collection<StopServiceValueDo> stopServiceValues = stopDo.getStopServiceValues(dao);
        for (StopServiceValueDo stopServiceValue : stopServiceValues) {
            // Untransmitted non-binary values are searched across the whole collection first, so
            // NOT_TRANSMITTED outranks BINARY_NOT_TRANSMITTED whatever their order.
            if (!stopServiceValue.getTransmitted() && !stopServiceValue.getIsBinary()) {
                return TourObjectStatus.NOT_TRANSMITTED;
            }
        }
        for (StopServiceValueDo stopServiceValue : stopServiceValues) {
            if (!stopServiceValue.getTransmitted() && stopServiceValue.getIsBinary()) {
                return TourObjectStatus.BINARY_NOT_TRANSMITTED;
            }
        }
        return TourObjectStatus.DONE;
    }

    public static Integer getColorForStatus(TourObjectStatus status) {
        Integer drawableId;
        // Maps NOT_DONE to red, BINARY_NOT_TRANSMITTED to blue, NOT_TRANSMITTED to yellow and DONE
        // to green; a null status throws NullPointerException at this switch.
        switch (status) {
            case NOT_DONE:
                drawableId = R.drawable.red_circle;
                break;
            case BINARY_NOT_TRANSMITTED:
                drawableId = R.drawable.blue_circle;
                break;
            case NOT_TRANSMITTED:
                drawableId = R.drawable.yellow_circle;
                break;
            case DONE:
                drawableId = R.drawable.green_circle;
                break;
            default:
                drawableId = null;
                break;
        }
        return drawableId;
    }

    public static boolean isRunnable(Date dispatchTime, Date now, int pastDateOffset,
                                     int futureDateOffset) {
        // The bounds move now back by pastDateOffset and forward by futureDateOffset in
        // DAY_OF_YEAR units; for example, offsets 1 and 2 give one day before and two days after
        // now.
        Date min = TimeUtil.add(now, Calendar.DAY_OF_YEAR, -pastDateOffset);
        Date max = TimeUtil.add(now, Calendar.DAY_OF_YEAR, futureDateOffset);
        // A dispatch time counts if isSameDay holds for either bound or if it lies strictly
        // between the bounds. Without the isSameDay checks, a time on a bound's day but outside
        // the exact instant range would be rejected.
        return TimeUtil.isSameDay(dispatchTime, min) ||
                TimeUtil.isSameDay(dispatchTime, max) ||
                (dispatchTime.after(min) && dispatchTime.before(max));
    }

}
