/*
 * Shows the stops of one tour part as a table with one row per stop, each labelled with its
 * 1-based position and name and carrying a status image. Tapping a row opens the stop detail; a
 * long press opens a context menu to start navigation or to toggle the stop's mark. getDetailView
 * builds the rows and fills contextMenuMap and rows, which onContextItemSelected and refreshColors
 * read later, so those two depend on the view having been built first. Each database access opens
 * a TourDao and releases it in a finally block, even when the access throws.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class TourPartRegistrationDetailActivity extends AbstractTourRegistrationDetailActivity<TourPartDo> {
    /**
     * Maps a context menu item id to the row and action it stands for. Ids 0 to n-1 are route-to
     * entries and ids n to 2n-1 are marker entries, where n is the number of stops; with 3 stops,
     * the second row owns ids 1 and 4.
     */
    private Map<Integer, ContextObject> contextMenuMap;

    /**
     * Stop id paired with its row, in display order, so refreshColors can reload each stop and
     * update the image of the matching row.
     */
    private List<Tupel<Long, TableRow>> rows;

    /**
     * State behind one context menu entry. marked is the only field that can change, so the menu
     * text follows toggles made after the view was built, and defaultColor keeps the row's
     * original background so it can be restored when a mark is removed.
     */
    private static class ContextObject {
        private Long stopId;
        private View view;
        private ContextType contextType;
        private boolean marked;
        private Drawable defaultColor;

        /**
         * Used for route-to entries, which track no mark and keep no background.
         */
        public ContextObject(Long stopId, View view, ContextType contextType) {
            this(stopId, view, contextType, false, null);
        }

        public ContextObject(Long stopId, View view, ContextType contextType, boolean marked, Drawable defaultColor) {
            this.stopId = stopId;
            this.view = view;
            this.contextType = contextType;
            this.marked = marked;
            this.defaultColor = defaultColor;
        }

        public Long getStopId() {
            return stopId;
        }

        public View getView() {
            return view;
        }

        public ContextType getContextType() {
            return contextType;
        }

        public boolean isMarked() {
            return marked;
        }

        public void setMarked(boolean marked) {
            this.marked = marked;
        }

        public Drawable getDefaultColor() {
            return defaultColor;
        }
    }

    @Override
    protected TourPartDo fetchDetailObject() {
        // Loads the tour part by registration id and requests its tour while the DAO is still
        // open; getTour below passes null instead of a DAO.
        TourDao tourDao = null;
        TourPartDo tourPartDo;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            tourPartDo = tourDao.get(TourPartDo.class, getRegistrationId());
            tourPartDo.getTour(tourDao);
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        return tourPartDo;
    }

    @Override
    protected String getDetailTitle() {
        String tourName = getDetailObject().getName();
        // The title starts with the index passed by the caller, and the trimmed name is appended
        // when it is not blank, so index "2" and name " North " give "2 North".
        String detailTitle = getIntent().getStringExtra("tourPartIndex");
        if (!StringUtil.isBlank(tourName)) {
            detailTitle = detailTitle + " " + tourName.trim();
        }
        return detailTitle;
    }

    @Override
    protected View getDetailView() {
        // Stops and their statuses are all read inside one DAO session; the rows are built
        // afterwards without touching the database.
        List<Tupel<StopDo, TourObjectStatus>> stopAndStatusList;
        TourDao tourDao = null;

        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            List<StopDo> stops = getDetailObject().getStops(tourDao);
            stopAndStatusList = new ArrayList<Tupel<StopDo, TourObjectStatus>>(stops.size());
            for (StopDo stopDo : stops) {
                stopAndStatusList.add(new Tupel<StopDo, TourObjectStatus>(stopDo, TourUtil.getStopStatus(stopDo, tourDao)));
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        TableLayout tr = (TableLayout) layoutInflater.inflate(R.layout.tourregistration_frame, null);
        int toursSize = stopAndStatusList.size();
        int i = 0;
        contextMenuMap = new HashMap<>();
        rows = new ArrayList<>(stopAndStatusList.size());
        for (Tupel<StopDo, TourObjectStatus> stopTupel : stopAndStatusList) {
            TableRow rowView = (TableRow) layoutInflater.inflate(R.layout.default_tour_row, null);
            TextView rowLabel = (TextView) rowView.findViewById(R.id.tourRowText);
            StopDo stopDo = stopTupel.getElement1();
            String stopName = stopDo.getName();
            // Labels count from 1: the first stop named "Main St" shows "1 Main St", and a blank
            // name leaves only "1".
            String titleObject = Integer.toString(1 + i);
            if (!StringUtil.isBlank(stopName)) {
                titleObject = titleObject + " " + stopName.trim();
            }
            rowLabel.setText(titleObject);
            Integer drawable = TourUtil.getColorForStatus(stopTupel.getElement2());
            if (drawable != null) {
                ImageView imageView = (ImageView) rowView.findViewById(R.id.tourRowImage);
                imageView.setImageResource(drawable);
            }
            // marker menu ids follow after the route-to ids of all rows
            final int contextOffset = toursSize + i;
            // With 4 stops, the third row (i = 2) gets route-to id 2 and marker id 6, so no two
            // entries share an id.
            final int index = i;
            boolean marked = PrimitiveUtil.nullToFalse(stopDo.getMarked());
            // The original background is saved before the orange mark is applied, so unmarking can
            // put it back.
            final Drawable rowBackground = rowView.getBackground();
            if (marked) {
                rowView.setBackgroundResource(R.color.orange);
            }
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startStop(stopDo);
                }
            });
            final Long stopId = stopDo.getId();
            // Both entries for a row share the same row view; the marker entry starts from the
            // stored mark, with null read as false.
            final ContextObject contextRouteTo = new ContextObject(stopId, rowView, ContextType.CONTEXT_ROUTE_TO);
            final ContextObject contextSetMarker = new ContextObject(stopId, rowView, ContextType.CONTEXT_SET_MARKER,PrimitiveUtil.nullToFalse(stopDo.getMarked()), rowBackground);
            contextMenuMap.put(index, contextRouteTo);
            contextMenuMap.put(contextOffset, contextSetMarker);

            // The menu is rebuilt on each long press and reads the marker entry's current flag, so
            // the text switches between set and remove after each toggle.
            rowView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                    contextMenu.add(0, index, 0, getResources().getString(R.string.startNavigation));
                    boolean marked = contextSetMarker.isMarked();
                    String menuText = getResources().getString(marked ? R.string.removeMark : R.string.setMark);
                    contextMenu.add(0, contextOffset, 1, menuText);
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unconsumed, so Android goes on to show
                    // the context menu registered above.
                    return false;
                }
            });
            tr.addView(rowView);
            // Kept so refreshColors can reach this row by stop id.
            rows.add(new Tupel<>(stopDo.getId(), rowView));
            i++;
        }
        return tr;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id picks the entry, and the stop is reloaded from the database rather than
        // taken from the row, so the mark that is read is the stored one.
        ContextObject contextObject = contextMenuMap.get(item.getItemId());
        TourDao tourDao = null;
        StopDo stopDo;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            stopDo = tourDao.get(StopDo.class, contextObject.getStopId());
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }

        switch (contextObject.getContextType()) {
            case CONTEXT_SET_MARKER:
                // The new mark is the inverse of the stored value, with null counting as unmarked.
                boolean newMark = !PrimitiveUtil.nullToFalse(stopDo.getMarked());
                try {
                    // Opened with false for this write, while every read in the file passes true.
                    tourDao = TourDaoImpl.newInstance(this, false);
                    stopDo.setMarked(newMark);
                    tourDao.saveOrUpdate(stopDo);
                } finally {
                    if (tourDao != null) {
                        tourDao.release();
                    }
                }
                View view = contextObject.getView();
                // A marked row turns orange and an unmarked one gets its saved background back;
                // the entry's flag is updated so the next menu shows the matching text.
                if (newMark) {
                    view.setBackgroundResource(R.color.orange);
                } else {
                    view.setBackground(contextObject.getDefaultColor());
                }
                contextObject.setMarked(newMark);
                return true;
            case CONTEXT_ROUTE_TO:
                List<GoogleMapsNavigationHandler.Target> targets;
                int startTarget;
                try {
                    tourDao = TourDaoImpl.newInstance(this, true);
                    TourDo tourDo = stopDo.getTourPart(tourDao).getTour(tourDao);
                    // The first pass only counts the stops of all tour parts, so the target list
                    // can be created at its final size.
                    int count = 0;
                    for (TourPartDo tourPartDo : tourDo.getTourParts(tourDao)) {
                        count += tourPartDo.getStops(tourDao).size();
                    }
                    targets = new ArrayList<>(count);
                    startTarget = -1;
                    int counter = 0;
                    for (TourPartDo tourPartDo : tourDo.getTourParts(tourDao)) {
                        for (StopDo stop : tourPartDo.getStops(tourDao)) {
                            // Builds "street number+extension" with nulls as empty and trims the
                            // result: "Main St", "12", "a" give "Main St 12a", and a stop with no
                            // street gives "12a".
                            String streetName = (StringUtil.nullToEmpty(stop.getStreet()) + " " +
                                    StringUtil.nullToEmpty(stop.getHouseNumber()) +
                                    StringUtil.nullToEmpty(stop.getHouseNumberExtension())).trim();
                            targets.add(
                                    new GoogleMapsNavigationHandler.Target(stop.getId(),
                                            streetName,
                                            stop.getX(),
                                            stop.getY(),
                                            GoogleMapsNavigationHandler.Vehicle.CAR));
                            // startTarget is the selected stop's position in the list for the
                            // whole tour: with parts of 3 and 2 stops, the second stop of the
                            // second part gives 4. It stays -1 when no stop matches.
                            if (new EqualsBuilder().append(stopDo, stop).isEquals()) {
                                startTarget = counter;
                            }
                            counter++;
                        }
                    }
                } finally {
                    if (tourDao != null) {
                        tourDao.release();
                    }
                }
                // Navigation gets the targets of every tour part, not just this one, plus the
                // index to start from.
                return GoogleMapsNavigationHandler.navigate(this, this.getClass(), targets, startTarget,
                        StopDetailRegistrationActivity.class, RegistrationType.TOUR);
        }
        // Only reached by a context type that neither case above handles.
        return false;
    }

    /**
     * Opens the stop detail screen, passing the stop id as its registration id.
     */
    private void startStop(StopDo stop) {
        Intent intent = new Intent(this, StopDetailRegistrationActivity.class);
        intent.putExtra("registration_id", stop.getId());
        startActivity(intent);
    }

    @Override
    protected TourDo getTour() {
        // No DAO is passed here; the tour was requested with an open DAO in fetchDetailObject.
        return getDetailObject().getTour(null);
    }

    @Override
    public void onBackPressed() {
        // if the skipTourOnBack-key exists and is true, the tour has only this single tour part,
        // so the tour view is skipped when pressing back
        if (getIntent().getBooleanExtra("skipTourOnBack", false)) {
            // Opens the registration screen for the whole tour instead of returning to the skipped
            // tour view.
            Intent intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra("registration_type", RegistrationType.TOUR);
            intent.putExtra("registration_id", getDetailObject().getTourId());
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void refreshColors() {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        TourDao tourDao = null;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            for (Tupel<Long, TableRow> stopStatusTupel : rows) {
                StopDo stopDo = tourDao.get(StopDo.class, stopStatusTupel.getElement1());
                if (stopDo == null) {
                    continue;
                }
                Integer drawable = TourUtil.getColorForStatus(TourUtil.getStopStatus(stopDo, tourDao));
                if (drawable != null) {
                    ImageView imageView = (ImageView) stopStatusTupel.getElement2().findViewById(R.id.tourRowImage);
                    imageView.setImageResource(drawable);
                }
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
    }
}
