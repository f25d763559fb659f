/*
 * Builds display labels for pickup areas and groups them by day. Each area is labelled "shortcut -
 * name". When several areas share both, the layer is added, and when some of those also share a
 * layer, the delivery round is added too. The constructor does all the work once: createTimeMap
 * groups the areas by day, createList labels and sorts each group, and createListCache labels the
 * whole set. After that, getDayEntry, getListCache and getAreaName only read the results.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.remainfetching;

import static de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil.getDayTripel;
import static org.ralsarix.util.StringUtil.isBlank;
import static org.ralsarix.util.StringUtil.nullToEmpty;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.datatypes.Quad;
import org.ralsarix.util.datatypes.Tripel;
import org.ralsarix.util.datatypes.Tupel;

public class PickupAreaObjectCache {

    /**
     * Maps each day key from getDayTripel to that day's labelled, sorted areas; because labelling
     * runs per day, only areas on the same day are considered when making labels distinct.
     */
    private Map<Tripel<Integer, Integer, Integer>, List<Tupel<String, PickupAreaDo>>> cache = new HashMap<>();

    /**
     * Holds one row per distinct label across all days: label, shortcut, layer, delivery round.
     * These labels can differ from the per-day ones, e.g. "N1 - North (L1)" here when another day
     * has layer L2, but plain "N1 - North" on a day holding only the L1 area.
     */
    private List<Quad<String, String, String, String>> listCache;

    public PickupAreaObjectCache(Collection<PickupAreaDo> pickupAreas) {
        createTimeMap(pickupAreas).forEach((key, value) -> cache.put(key, createList(value)));
        this.listCache = createListCache(pickupAreas);
    }

    private List<Quad<String, String, String, String>> createListCache(Collection<PickupAreaDo> pickupAreas) {
        List<Tupel<String, PickupAreaDo>> tupel = createList(pickupAreas);

        // The LinkedHashMap keeps the sorted label order, and the containsKey check lets only the
        // first area with a given label supply the row. Later areas with the same label, which
        // arise when shortcut, name, layer and delivery round all match, are dropped.
        Map<String, PickupAreaDo> shortcut = new LinkedHashMap<>();
        for (Tupel<String, PickupAreaDo> elem : tupel) {
            String key = elem.getElement1();
            if (!shortcut.containsKey(key)) {
                shortcut.put(key, elem.getElement2());
            }
        }
        List<Quad<String, String, String, String>> result = new ArrayList<>(shortcut.size());
        shortcut.forEach((key, pad) -> result.add(new Quad<>(key, pad.getShortcut(), pad.getLayer(), pad.getDeliveryRound())));
        return result;
    }

    /**
     * Returns the stored list itself, so a caller that changes it affects every later caller.
     */
    public List<Quad<String, String, String, String>> getListCache() {
        return this.listCache;
    }

    /**
     * A day with no areas yields an immutable empty list; otherwise the stored, modifiable list is
     * returned rather than a copy.
     */
    public List<Tupel<String, PickupAreaDo>> getDayEntry(Date date) {
        List<Tupel<String, PickupAreaDo>> result = this.cache.get(getDayTripel(date));
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Groups the areas by the pair (shortcut, name), each passed through nullToEmpty. It then
     * labels each group and sorts all label/area pairs with Tupel's natural ordering, which fixes
     * the final order whatever order the HashMap iterates in.
     */
    private List<Tupel<String, PickupAreaDo>> createList(Collection<PickupAreaDo> c) {

        Map<Tupel<String, String>, Collection<PickupAreaDo>> shortcutGrouping = new HashMap<>();
        c.forEach(pad -> {
            Tupel<String, String> sn = new Tupel<>(nullToEmpty(pad.getShortcut()), nullToEmpty(pad.getName()));
            Collection<PickupAreaDo> container = shortcutGrouping.get(sn);
            if (container == null) {
                container = new LinkedList<>();
                shortcutGrouping.put(sn, container);
            }
            container.add(pad);
        });

        List<Tupel<String, PickupAreaDo>> sortableResults = new ArrayList<>(c.size());
        shortcutGrouping.forEach((t, pads) -> {
            // A (shortcut, name) pair held by one area gets the short label; e.g. shortcut "N1"
            // and name "North" give "N1 - North". Shared pairs are split further by layer.
            if (pads.size() == 1) {
                sortableResults.add(new Tupel<>(this.createName(t), pads.iterator().next()));
            } else {
                sortableResults.addAll(this.splitByLayer(t, pads));
            }
        });

        Collections.sort(sortableResults);

        return sortableResults;
    }

    /**
     * Repeats the grouping one level down, by layer: a layer held by one area gets "N1 - North
     * (L1)", and a shared layer goes on to splitByDeliveryRound.
     */
    private List<Tupel<String, PickupAreaDo>> splitByLayer(Tupel<String, String> t, Collection<PickupAreaDo> sc) {

        Map<String, Collection<PickupAreaDo>> layerGrouping = new HashMap<>();
        sc.forEach(pad -> {
            String key = nullToEmpty(pad.getLayer());
            Collection<PickupAreaDo> container = layerGrouping.get(key);
            if (container == null) {
                container = new LinkedList<>();
                layerGrouping.put(key, container);
            }
            container.add(pad);
        });

        List<Tupel<String, PickupAreaDo>> result = new ArrayList<>(sc.size());
        layerGrouping.forEach((l, pads) -> {
            if (pads.size() == 1) {
                result.add(new Tupel<>(this.createName(t, l), pads.iterator().next()));
            } else {
                result.addAll(this.splitByDeliveryRound(t, l, pads));
            }
        });

        return result;
    }

    /**
     * This is the last level, with no further split: every area gets "N1 - North (L1, R2)", and
     * areas that also share the delivery round keep identical labels.
     */
    private List<Tupel<String, PickupAreaDo>> splitByDeliveryRound(Tupel<String, String> t, String l,
                                                                   Collection<PickupAreaDo> sc) {

        Map<String, Collection<PickupAreaDo>> drGrouping = new HashMap<>();
        sc.forEach(pad -> {
            String key = nullToEmpty(pad.getDeliveryRound());
            Collection<PickupAreaDo> container = drGrouping.get(key);
            if (container == null) {
                container = new LinkedList<>();
                drGrouping.put(key, container);
            }
            container.add(pad);
        });

        List<Tupel<String, PickupAreaDo>> result = new ArrayList<>(sc.size());
        drGrouping.forEach((dr, pads) ->
                pads.forEach(pad -> result.add(new Tupel<>(this.createName(t, l, dr), pad))));

        return result;
    }

    /**
     * The delivery round is only appended when it is non-null, which is how the two-argument
     * overload gets "shortcut - name (layer)". A non-null but empty round still appends ", ",
     * giving "N1 - North (L1, )".
     */
    private String createName(Tupel<String, String> t, String layer, String deliveryRound) {
        String l = this.createName(t) + " (" + layer;
        l = deliveryRound != null ? l + ", " + deliveryRound : l;
        return l + ")";
    }

    private String createName(Tupel<String, String> t, String layer) {
        return this.createName(t, layer, null);
    }

    private String createName(Tupel<String, String> t) {
        return t.getElement1() + " - " + t.getElement2();
    }

    /**
     * Groups the areas by the day key of their date, so that each day's areas can be labelled on
     * their own.
     */
    private Map<Tripel<Integer, Integer, Integer>, Collection<PickupAreaDo>> createTimeMap(
            Collection<PickupAreaDo> pickupAreas) {
        Map<Tripel<Integer, Integer, Integer>, Collection<PickupAreaDo>> result = new HashMap<>();
        pickupAreas.forEach(pad -> {
            Tripel<Integer, Integer, Integer> t = getDayTripel(pad.getDate());
            Collection<PickupAreaDo> container = result.get(t);
            if (container == null) {
                container = new LinkedList<>();
                result.put(t, container);
            }
            container.add(pad);
        });

        return result;
    }

    /**
     * Returns the name of any area on the selected day whose shortcut and layer equal area and
     * layer. It returns null when isBlank holds for either argument, when the day has no entries,
     * or when nothing matches. EqualsBuilder compares both fields with equals, so matching is
     * exact and case-sensitive.
     */
    public String getAreaName(String area, String layer, Date selectedDate) {
        String result = null;
        if (!isBlank(area) && !isBlank(layer)) {
            Optional<PickupAreaDo> op =
                    getDayEntry(selectedDate).stream().map(Tupel::getElement2)
                            .filter(pad -> new EqualsBuilder().append(area, pad.getShortcut())
                                    .append(layer, pad.getLayer()).isEquals()).findAny();
            if (op.isPresent()) {
                result = op.get().getName();
            }
        }
        return result;
    }

}
