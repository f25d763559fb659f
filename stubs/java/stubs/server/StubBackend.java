// Stand-in for the app's server, for development and tests: the state of the stand-in and the work behind each op.
package stubs.server;

import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionHistoryAreaTourObject;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionObjectList;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionTourObject;
import de.alrevio.peppergis.mobile.proto.Mobile.Form;
import de.alrevio.peppergis.mobile.proto.Mobile.FormList;
import de.alrevio.peppergis.mobile.proto.Mobile.GeoPosition;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaStop;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaStopPart;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaTour;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaTourList;
import de.alrevio.peppergis.mobile.proto.Mobile.LoanObjectList;
import de.alrevio.peppergis.mobile.proto.Mobile.Objection;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionHistory;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionList;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionMainCauseList;
import de.alrevio.peppergis.mobile.proto.Mobile.PickupAreaList;
import de.alrevio.peppergis.mobile.proto.Mobile.StatisticDay;
import de.alrevio.peppergis.mobile.proto.Mobile.StatisticMonth;
import de.alrevio.peppergis.mobile.proto.Mobile.StatisticMonthList;
import de.alrevio.peppergis.mobile.proto.Mobile.Stop;
import de.alrevio.peppergis.mobile.proto.Mobile.StopServiceValue;
import de.alrevio.peppergis.mobile.proto.Mobile.TermsAndConditions;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlock;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockEntry;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockList;
import de.alrevio.peppergis.mobile.proto.Mobile.Tour;
import de.alrevio.peppergis.mobile.proto.Mobile.TourList;
import de.alrevio.peppergis.mobile.proto.Mobile.TourPart;
import de.alrevio.peppergis.mobile.proto.Mobile.UserData;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds everything the stand-in knows about its one user, in memory: the starting data read from
 * the data files and what the app pushes. Replies follow the way the app reads them: positional
 * echo of what was sent (a blank id or hasVersion=false for what the stand-in does not know),
 * then the items the app does not have yet.
 */
public final class StubBackend {

    private static final int WORK = 0;
    private static final int BREAK = 1;
    private static final int NIGHT = 2;

    private final Properties account;
    private final UserData userData;
    private final TermsAndConditions terms;
    private final ObjectionMainCauseList objectionCauses;
    private final LoanObjectList loanObjects;
    private final PickupAreaList pickupAreas;
    private final CorrectionObjectList correctionObjects;
    private final Map<Long, Form> forms = new LinkedHashMap<>();
    private final Map<Long, Tour> tours = new LinkedHashMap<>();
    private final Map<Long, Set<GeoPosition>> tourPositions = new HashMap<>();
    private final Map<Long, HistoryAreaTour> areaTours = new LinkedHashMap<>();
    private final Map<Long, Set<GeoPosition>> areaTourPositions = new HashMap<>();
    private final Map<String, CommunicationRequest> requests = new LinkedHashMap<>();
    private final Map<String, String> requestIdsByKey = new HashMap<>();
    private final Map<String, CommunicationMessage> messages = new LinkedHashMap<>();
    private final Map<Long, Objection> objections = new LinkedHashMap<>();
    private final Map<Long, AreaSubstitutionRequest> areaSubstitutions = new LinkedHashMap<>();
    private final Map<TimeDataBlock, Set<TimeDataBlockEntry>> times = new LinkedHashMap<>();
    private long nextId = 100000;

    StubBackend(StubData data) throws IOException {
        account = data.properties("user.properties");
        userData = data.read("userData.txtpb", UserData.newBuilder());
        terms = data.read("terms.txtpb", TermsAndConditions.newBuilder());
        objectionCauses = data.read("objectionCauses.txtpb", ObjectionMainCauseList.newBuilder());
        loanObjects = data.read("loanObjects.txtpb", LoanObjectList.newBuilder());
        pickupAreas = data.read("pickupAreas.txtpb", PickupAreaList.newBuilder());
        correctionObjects = data.read("correctionObjects.txtpb", CorrectionObjectList.newBuilder());
        for (Form form : data.<FormList>read("forms.txtpb", FormList.newBuilder()).getFormsList()) {
            forms.put(form.getId(), form.toBuilder().setHasVersion(true).build());
        }
        for (Tour tour : data.<TourList>read("tours.txtpb", TourList.newBuilder()).getToursList()) {
            tours.put(tour.getId(), tour);
        }
        HistoryAreaTourList areaTourList = data.read("areaTours.txtpb", HistoryAreaTourList.newBuilder());
        for (HistoryAreaTour areaTour : areaTourList.getHistoryAreaToursList()) {
            areaTours.put(areaTour.getId(), areaTour.toBuilder().setHasVersion(true).setChangedMarker(true).build());
        }
        CommunicationRequestList requestList = data.read("requests.txtpb", CommunicationRequestList.newBuilder());
        for (CommunicationRequest request : requestList.getRequestsList()) {
            requests.put(request.getId(), request);
        }
        CommunicationMessageList messageList = data.read("messages.txtpb", CommunicationMessageList.newBuilder());
        for (CommunicationMessage message : messageList.getMessagesList()) {
            messages.put(message.getId(), message);
        }
        for (Objection objection : data.<ObjectionList>read("objections.txtpb", ObjectionList.newBuilder()).getObjectionsList()) {
            objections.put(objection.getId(), objection.toBuilder().setHasVersion(true).build());
        }
        AreaSubstitutionRequestList substitutionList = data.read("areaSubstitutions.txtpb", AreaSubstitutionRequestList.newBuilder());
        for (AreaSubstitutionRequest substitution : substitutionList.getAreaSubstitutionRequestsList()) {
            areaSubstitutions.put(substitution.getId(), substitution);
        }
        storeTimes(data.read("times.txtpb", TimeDataBlockList.newBuilder()));
    }

    // ------------------------------------------------------------------ main

    /** Login and password must match user.properties; the customer number too, if that names one. */
    synchronized boolean authorized(String user, String password, String customerNumber) {
        String expectedCustomer = account.getProperty("customerNumber");
        return user != null && user.equals(account.getProperty("login"))
                && Objects.equals(password, account.getProperty("password"))
                && (expectedCustomer == null || expectedCustomer.equals(customerNumber));
    }

    String version() {
        return account.getProperty("version").trim();
    }

    /** Sets the reply of main?op=version, e.g. a newer release than the app's. */
    public void setVersion(String version) {
        account.setProperty("version", version);
    }

    UserData userData() {
        return userData;
    }

    TermsAndConditions terms() {
        return terms;
    }

    // ------------------------------------------------------------------ communication

    /**
     * Stores new requests under a new id (a retry without id, same kind and request date, gets the
     * first id again), echoes every sent request by position (blank id if unknown), then appends
     * the user's requests the app did not send.
     */
    synchronized CommunicationRequestList pushAndUpdateRequests(CommunicationRequestList sent) {
        CommunicationRequestList.Builder reply = CommunicationRequestList.newBuilder();
        Set<String> answered = new HashSet<>();
        for (CommunicationRequest request : sent.getRequestsList()) {
            String id = request.getId();
            if (id.isBlank()) {
                String key = kind(request) + "@" + request.getRequestDate() + "@" + request.getDate();
                id = requestIdsByKey.computeIfAbsent(key, k -> Long.toString(nextId++));
                requests.putIfAbsent(id, request.toBuilder().setId(id).build());
            }
            CommunicationRequest stored = requests.get(id);
            if (stored != null && stored.hasDiseaseCommunicationRequest()) {
                // the app reads no certificate photo from an echo, so it is not sent back each minute
                stored = stored.toBuilder().setDiseaseCommunicationRequest(
                        stored.getDiseaseCommunicationRequest().toBuilder().clearDisabilityCertification()).build();
            }
            reply.addRequests(stored == null ? CommunicationRequest.getDefaultInstance() : stored);
            answered.add(id);
        }
        requests.forEach((id, request) -> {
            if (!answered.contains(id)) {
                reply.addRequests(request);
            }
        });
        return reply.build();
    }

    private static String kind(CommunicationRequest request) {
        return request.hasHolidayCommunicationRequest() ? "holiday"
                : request.hasDiseaseCommunicationRequest() ? "disease"
                : request.hasCorrectionCommunicationRequest() ? "correction"
                : request.hasAncillaryCommunicationRequest() ? "ancillary" : "remainFetching";
    }

    /** Records READ marks, echoes id and status of each sent message, appends the others whole. */
    synchronized CommunicationMessageList fetchMessages(CommunicationMessageList sent) {
        CommunicationMessageList.Builder reply = CommunicationMessageList.newBuilder();
        Set<String> answered = new HashSet<>();
        for (CommunicationMessage local : sent.getMessagesList()) {
            CommunicationMessage stored = messages.get(local.getId());
            if (stored == null) {
                reply.addMessages(CommunicationMessage.getDefaultInstance());
                continue;
            }
            if (local.getStatus() == CommunicationMessage.MessageStatus.READ) {
                stored = stored.toBuilder().setStatus(CommunicationMessage.MessageStatus.READ).build();
                messages.put(stored.getId(), stored);
            }
            reply.addMessages(CommunicationMessage.newBuilder().setId(stored.getId()).setStatus(stored.getStatus()));
            answered.add(stored.getId());
        }
        messages.forEach((id, message) -> {
            if (!answered.contains(id)) {
                reply.addMessages(message);
            }
        });
        return reply.build();
    }

    /** The data file's objects plus every tour and area tour up to today. */
    synchronized CorrectionObjectList correctionObjects() {
        CorrectionObjectList.Builder reply = correctionObjects.toBuilder();
        long tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (Tour tour : tours.values()) {
            CorrectionTourObject object = CorrectionTourObject.newBuilder().setTourId(tour.getId())
                    .setTourName(tour.getName()).setDate(tour.getDate()).build();
            if (tour.getDate() < tomorrow && !reply.getCorrectionTourObjectsList().contains(object)) {
                reply.addCorrectionTourObjects(object);
            }
        }
        for (HistoryAreaTour areaTour : areaTours.values()) {
            CorrectionHistoryAreaTourObject object = CorrectionHistoryAreaTourObject.newBuilder()
                    .setLayer(areaTour.getLayerName()).setArea(areaTour.getShortcut())
                    .setDeliveryRound(areaTour.getDeliveryRound()).setDate(areaTour.getDate()).build();
            if (areaTour.getDate() < tomorrow && !reply.getCorrectionHistoryAreaTourObjectList().contains(object)) {
                reply.addCorrectionHistoryAreaTourObject(object);
            }
        }
        return reply.build();
    }

    /**
     * Takes the deliverer's answer to offers still NEW (an OPEN answer changes nothing) and returns
     * all offers of the user.
     */
    synchronized AreaSubstitutionRequestList handleAreaSubstitutionRequests(AreaSubstitutionRequestList sent) {
        for (AreaSubstitutionRequest local : sent.getAreaSubstitutionRequestsList()) {
            AreaSubstitutionRequest stored = areaSubstitutions.get(local.getId());
            if (stored != null && stored.getStatus() == AreaSubstitutionRequest.AreaSubstitutionStatus.NEW
                    && local.getResponseStatus() != AreaSubstitutionRequest.AreaSubstitutionResponseStatus.RESPONSE_OPEN) {
                areaSubstitutions.put(stored.getId(), stored.toBuilder().setResponseStatus(local.getResponseStatus()).build());
            }
        }
        return AreaSubstitutionRequestList.newBuilder().addAllAreaSubstitutionRequests(areaSubstitutions.values()).build();
    }

    LoanObjectList loanObjects() {
        return loanObjects;
    }

    // ------------------------------------------------------------------ historyAreaTour

    /**
     * Stores the sent GPS positions; per sent tour: hasVersion=false if unknown, the whole tour with
     * changedMarker if its version or its stops' ids/versions differ, else only id and version.
     * Appends the user's other area tours whole.
     */
    synchronized HistoryAreaTourList updateAndPullHistoryAreaTours(HistoryAreaTourList sent) {
        HistoryAreaTourList.Builder reply = HistoryAreaTourList.newBuilder();
        Set<Long> answered = new HashSet<>();
        for (HistoryAreaTour local : sent.getHistoryAreaToursList()) {
            HistoryAreaTour stored = areaTours.get(local.getId());
            if (stored == null) {
                reply.addHistoryAreaTours(HistoryAreaTour.newBuilder().setId(local.getId()).setHasVersion(false));
                continue;
            }
            areaTourPositions.computeIfAbsent(stored.getId(), k -> new LinkedHashSet<>()).addAll(local.getGeoTrackingsList());
            if (local.getVersion() != stored.getVersion() || !stopVersions(local).equals(stopVersions(stored))) {
                reply.addHistoryAreaTours(stored);
            } else {
                reply.addHistoryAreaTours(HistoryAreaTour.newBuilder().setId(stored.getId()).setHasVersion(true)
                        .setVersion(stored.getVersion()).setChangedMarker(false));
            }
            answered.add(stored.getId());
        }
        areaTours.forEach((id, areaTour) -> {
            if (!answered.contains(id)) {
                reply.addHistoryAreaTours(areaTour);
            }
        });
        return reply.build();
    }

    private static List<List<String>> stopVersions(HistoryAreaTour areaTour) {
        List<List<String>> result = new ArrayList<>();
        for (HistoryAreaStopPart part : areaTour.getHistoryAreaStopPartsList()) {
            List<String> stops = new ArrayList<>();
            for (HistoryAreaStop stop : part.getHistoryStopsList()) {
                stops.add(stop.getId() + "/" + stop.getVersion());
            }
            result.add(stops);
        }
        return result;
    }

    PickupAreaList pickupAreas() {
        return pickupAreas;
    }

    // ------------------------------------------------------------------ objection

    ObjectionMainCauseList objectionCauses() {
        return objectionCauses;
    }

    /**
     * Adds each pushed history without id under a new id (once: a resent one with the same date,
     * status and text is not added again) and takes a changed image; either raises the objection's
     * version.
     */
    synchronized void updateObjections(ObjectionList pushed) {
        for (Objection local : pushed.getObjectionsList()) {
            Objection stored = objections.get(local.getId());
            if (stored == null) {
                continue;
            }
            Objection.Builder objection = stored.toBuilder();
            boolean changed = false;
            if (local.getImageChangeMarker()) {
                if (!local.getHasImage()) {
                    changed = stored.getHasImage();
                    objection.setHasImage(false).clearImage();
                } else if (!stored.getHasImage() || !stored.getImage().equals(local.getImage())) {
                    changed = true;
                    objection.setHasImage(true).setImage(local.getImage());
                }
            }
            for (ObjectionHistory history : local.getObjectionHistoriesList()) {
                boolean known = history.getHasVersion() || objection.getObjectionHistoriesList().stream().anyMatch(h ->
                        h.getDate() == history.getDate() && h.getStatus() == history.getStatus()
                                && h.getDescription().equals(history.getDescription()));
                if (!known) {
                    objection.addObjectionHistories(history.toBuilder().setId(nextId++).setHasVersion(true).setVersion(1));
                    changed = true;
                }
            }
            if (changed) {
                objections.put(stored.getId(), objection.setVersion(stored.getVersion() + 1).build());
            }
        }
    }

    /** Echoes each sent objection whole (hasVersion=false if unknown), appends the user's others. */
    synchronized ObjectionList pullObjections(ObjectionList sent) {
        ObjectionList.Builder reply = ObjectionList.newBuilder();
        Set<Long> answered = new HashSet<>();
        for (Objection local : sent.getObjectionsList()) {
            Objection stored = objections.get(local.getId());
            reply.addObjections(stored != null ? stored : Objection.newBuilder().setId(local.getId()).setHasVersion(false).build());
            answered.add(local.getId());
        }
        objections.forEach((id, objection) -> {
            if (!answered.contains(id)) {
                reply.addObjections(objection);
            }
        });
        return reply.build();
    }

    // ------------------------------------------------------------------ time

    /** Stores the entries per block (default, area or tour); an entry already stored is kept once. */
    synchronized void storeTimes(TimeDataBlockList pushed) {
        for (TimeDataBlock block : pushed.getTimeDataBlocksList()) {
            times.computeIfAbsent(block.toBuilder().clearEntries().build(), k -> new LinkedHashSet<>())
                    .addAll(block.getEntriesList());
        }
    }

    public synchronized TimeDataBlockList allTimes() {
        TimeDataBlockList.Builder reply = TimeDataBlockList.newBuilder();
        times.forEach((block, entries) -> reply.addTimeDataBlocks(block.toBuilder().addAllEntries(sorted(entries))));
        return reply.build();
    }

    private static List<TimeDataBlockEntry> sorted(Set<TimeDataBlockEntry> entries) {
        return entries.stream().sorted(Comparator.comparingLong(TimeDataBlockEntry::getTime)).collect(Collectors.toList());
    }

    /**
     * Per day the work and break minutes of all stored runs (START .. PAUSE_START/PAUSE_STOP .. STOP,
     * times cut to the minute, split at midnight) and the merit in cents: work hours times the
     * hourly wage, plus the night surcharge percentage on the work minutes inside the night window
     * (only if they reach its minimum duration), plus the day flat charge on a day with work. A
     * month's merit is the sum of its days plus the month flat charge. Months are 0-based.
     */
    public synchronized StatisticMonthList statistics() {
        ZoneId zone = ZoneId.systemDefault();
        TreeMap<LocalDate, int[]> days = new TreeMap<>();
        for (Set<TimeDataBlockEntry> entries : times.values()) {
            TimeDataBlockEntry.EntryType state = TimeDataBlockEntry.EntryType.STOP;
            long since = 0;
            for (TimeDataBlockEntry entry : sorted(entries)) {
                long time = entry.getTime() - Math.floorMod(entry.getTime(), 60000L);
                switch (entry.getType()) {
                    case START:
                        if (state == TimeDataBlockEntry.EntryType.STOP) {
                            state = TimeDataBlockEntry.EntryType.START;
                            since = time;
                        }
                        break;
                    case PAUSE_START:
                        if (state == TimeDataBlockEntry.EntryType.START) {
                            count(days, since, time, WORK, zone);
                            state = TimeDataBlockEntry.EntryType.PAUSE_START;
                            since = time;
                        }
                        break;
                    case PAUSE_STOP:
                        if (state == TimeDataBlockEntry.EntryType.PAUSE_START) {
                            count(days, since, time, BREAK, zone);
                            state = TimeDataBlockEntry.EntryType.START;
                            since = time;
                        }
                        break;
                    case STOP:
                        if (state != TimeDataBlockEntry.EntryType.STOP) {
                            count(days, since, time, state == TimeDataBlockEntry.EntryType.START ? WORK : BREAK, zone);
                            state = TimeDataBlockEntry.EntryType.STOP;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        int wage = Math.max(0, userData.getHourlyWageRate());
        int percentage = Math.max(0, userData.getNightSurchargePercentage());
        int minNight = Math.max(0, userData.getNightSurchargeMinDuration());
        Map<YearMonth, StatisticMonth.Builder> months = new TreeMap<>();
        days.forEach((day, minutes) -> {
            int night = minutes[NIGHT] < minNight ? 0 : minutes[NIGHT];
            float merit = minutes[WORK] / 60f * wage + percentage * (night / 60f * wage / 100f)
                    + (minutes[WORK] > 0 ? Math.max(0, userData.getDayFlatCharge()) : 0);
            StatisticMonth.Builder month = months.computeIfAbsent(YearMonth.from(day), ym -> StatisticMonth.newBuilder()
                    .setYear(ym.getYear()).setMonth(ym.getMonthValue() - 1).setMerit(Math.max(0, userData.getMonthFlatCharge())));
            month.setMerit(month.getMerit() + Math.round(merit)).addDays(StatisticDay.newBuilder().setDay(day.getDayOfMonth())
                    .setWorkTime(minutes[WORK]).setBreakTime(minutes[BREAK]).setMerit(Math.round(merit)));
        });
        StatisticMonthList.Builder reply = StatisticMonthList.newBuilder();
        months.values().forEach(reply::addMonths);
        return reply.build();
    }

    /** Adds each minute of [from, to) to its day, work minutes inside the night window also as night. */
    private void count(Map<LocalDate, int[]> days, long from, long to, int kind, ZoneId zone) {
        int nightStart = userData.getNightSurchargeStart();
        int nightEnd = userData.getNightSurchargeEnd();
        for (long minute = from; minute < to; minute += 60000) {
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(minute), zone);
            int[] day = days.computeIfAbsent(time.toLocalDate(), d -> new int[3]);
            day[kind]++;
            int minuteOfDay = time.getHour() * 60 + time.getMinute();
            if (kind == WORK && nightStart >= 0 && nightEnd >= 0 && (nightStart <= nightEnd
                    ? minuteOfDay >= nightStart && minuteOfDay < nightEnd
                    : minuteOfDay >= nightStart || minuteOfDay < nightEnd)) {
                day[NIGHT]++;
            }
        }
    }

    // ------------------------------------------------------------------ tour

    /** Echoes each sent form whole (hasVersion=false if unknown), appends the other forms. */
    synchronized FormList pullForms(FormList sent) {
        FormList.Builder reply = FormList.newBuilder();
        Set<Long> answered = new HashSet<>();
        for (Form local : sent.getFormsList()) {
            Form stored = forms.get(local.getId());
            reply.addForms(stored != null ? stored : Form.newBuilder().setId(local.getId()).setHasVersion(false).build());
            answered.add(local.getId());
        }
        forms.forEach((id, form) -> {
            if (!answered.contains(id)) {
                reply.addForms(form);
            }
        });
        return reply.build();
    }

    /**
     * Stores what the app pushes per known tour: start/end time (minutes of day, kept as the
     * point in time on the tour's day), mileages, GPS positions, per stop arrival time and GPS status/times, and each service value
     * under the next version, keeping its distribution orders.
     */
    synchronized void updateTours(TourList pushed) {
        for (Tour local : pushed.getToursList()) {
            Tour stored = tours.get(local.getId());
            if (stored == null) {
                continue;
            }
            Tour.Builder tour = stored.toBuilder();
            if (local.getHasStartTime()) {
                tour.setHasStartTime(true).setStartTime(onDay(stored.getDate(), local.getStartTime()));
            }
            if (local.getHasEndTime()) {
                tour.setHasEndTime(true).setEndTime(onDay(stored.getDate(), local.getEndTime()));
            }
            if (local.getHasStartMileage()) {
                tour.setHasStartMileage(true).setStartMileage(local.getStartMileage());
            }
            if (local.getHasEndMileage()) {
                tour.setHasEndMileage(true).setEndMileage(local.getEndMileage());
            }
            tourPositions.computeIfAbsent(stored.getId(), k -> new LinkedHashSet<>()).addAll(local.getGeoPositionsList());
            Map<Long, Stop> localStops = new HashMap<>();
            local.getTourPartsList().forEach(part -> part.getStopsList().forEach(stop -> localStops.put(stop.getId(), stop)));
            for (TourPart.Builder part : tour.getTourPartsBuilderList()) {
                for (Stop.Builder stop : part.getStopsBuilderList()) {
                    Stop localStop = localStops.get(stop.getId());
                    if (localStop != null) {
                        updateStop(stop, localStop);
                    }
                }
            }
            tours.put(stored.getId(), tour.build());
        }
    }

    private static void updateStop(Stop.Builder stop, Stop local) {
        stop.setHasActualTimeOfArrival(local.getHasActualTimeOfArrival()).setActualTimeOfArrival(local.getActualTimeOfArrival())
                .setHasGpsStatus(local.getHasGpsStatus()).setGpsStatus(local.getGpsStatus())
                .setHasGpsEnterTime(local.getHasGpsEnterTime()).setGpsEnterTime(local.getGpsEnterTime())
                .setHasGpsExitTime(local.getHasGpsExitTime()).setGpsExitTime(local.getGpsExitTime());
        for (StopServiceValue value : local.getStopServiceValuesList()) {
            int index = 0;
            while (index < stop.getStopServiceValuesCount() && !stop.getStopServiceValues(index).getKey().equals(value.getKey())) {
                index++;
            }
            StopServiceValue stored = index < stop.getStopServiceValuesCount() ? stop.getStopServiceValues(index) : null;
            StopServiceValue.Builder updated = (stored == null ? value : stored).toBuilder()
                    .setIsBinary(value.getIsBinary()).setValue(value.getValue()).setBinaryValue(value.getBinaryValue())
                    .setVersion(Math.max(value.getVersion(), stored == null ? 0 : stored.getVersion()) + 1);
            if (stored == null) {
                stop.addStopServiceValues(updated);
            } else {
                stop.setStopServiceValues(index, updated);
            }
        }
    }

    private static long onDay(long date, long minuteOfDay) {
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date), zone).toLocalDate().atStartOfDay(zone)
                .plusMinutes(minuteOfDay).toInstant().toEpochMilli();
    }

    /**
     * Echoes each sent tour whole by position; an unknown one gets a placeholder with another id
     * (the app then drops its tour). Appends the user's other tours.
     */
    synchronized TourList pullTours(TourList sent) {
        TourList.Builder reply = TourList.newBuilder();
        Set<Long> answered = new HashSet<>();
        for (Tour local : sent.getToursList()) {
            Tour stored = tours.get(local.getId());
            reply.addTours(stored != null ? stored : Tour.newBuilder().setId(local.getId() == -1 ? -2 : -1).build());
            answered.add(local.getId());
        }
        tours.forEach((id, tour) -> {
            if (!answered.contains(id)) {
                reply.addTours(tour);
            }
        });
        return reply.build();
    }

    // ------------------------------------------------------------------ changes made on the server side

    /** A new tour, or a changed one (under its id, with a raised version). */
    public synchronized void putTour(Tour tour) {
        tours.put(tour.getId(), tour);
    }

    /** A new form, or a changed one (under its id, with a raised version). */
    public synchronized void putForm(Form form) {
        forms.put(form.getId(), form.toBuilder().setHasVersion(true).build());
    }

    public synchronized void putMessage(CommunicationMessage message) {
        messages.put(message.getId(), message);
    }

    /** A new request, or an answer to one (under its id). */
    public synchronized void putRequest(CommunicationRequest request) {
        requests.put(request.getId(), request);
    }
}
