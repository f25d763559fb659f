/*
 * Shows the detail screen for one part of a history area tour registration: it loads the part
 * record, lists its stops as table rows, and lets the user long-press a row to start walking
 * navigation to that stop. fetchDetailObject and getDetailView each open a short-lived DAO and
 * release it before returning. getDetailView fills contextMenuMap keyed by row index, and
 * onContextItemSelected reads that map to find the chosen stop, so the view must be built before a
 * menu item can be handled. Back press either returns normally or jumps to the registration screen
 * of the whole tour.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.StringUtil;

public class HistoryAreaTourPartRegistrationDetailActivity extends
        AbstractHistoryAreaTourRegistrationDetailActivity<HistoryAreaStopPartDo> {

    /**
     * Maps a context menu item id, which is the row index, to the stop id and action for that row;
     * it is replaced with a new map each time getDetailView runs.
     */
    private Map<Integer, ContextObject> contextMenuMap;

    @Override
    protected HistoryAreaStopPartDo fetchDetailObject() {

        // The DAO is released in the finally block, so it is freed even when get or
        // getHistoryAreaTour throws.
        HistoryTourDao dao = null;
        HistoryAreaStopPartDo haspd;
        try {
            dao = HistoryTourDaoImpl.newInstance(this, true);
            haspd = dao.get(HistoryAreaStopPartDo.class, getRegistrationId());
            // The returned tour is discarded; the call is made while the DAO is still open,
            // whereas getHistoryAreaTour below passes null instead of a DAO.
            haspd.getHistoryAreaTour(dao);
        } finally {
            if (dao != null) {
                dao.release();
            }
        }

        return haspd;
    }

    @Override
    protected String getDetailTitle() {

        // Sort order is zero-based but the title is one-based, so a part with sort order 0 is
        // titled "1".
        return Integer.toString(getDetailObject().getSortOrder() + 1);
    }

    @Override
    protected View getDetailView() {

        HistoryTourDao dao = null;
        // The stops are fetched first and the DAO is released before any views are inflated.
        List<HistoryAreaStopDo> historyAreaStops;
        try {
            dao = HistoryTourDaoImpl.newInstance(this, true);
            historyAreaStops = getDetailObject().getHistoryAreaStops(dao);
        } finally {
            if (dao != null) {
                dao.release();
            }
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        TableLayout layout = (TableLayout) layoutInflater.inflate(R.layout.historyareatourregistration_frame, null);

        // i is the row index and doubles as the map key and the menu item id; for example, the
        // third stop gets key and item id 2.
        int i = 0;
        contextMenuMap = new HashMap<Integer, ContextObject>();
        for (HistoryAreaStopDo hasd : historyAreaStops) {

            TableRow row = (TableRow) layoutInflater.inflate(R.layout.default_historyareatour_row, null);

            TextView view = (TextView) row.findViewById(R.id.historyareatourRowText);
            List<String> list = createStopName(hasd, i);
            // The line count follows the list size, so a letter with three address lines shows
            // five lines.
            view.setLines(list.size());
            view.setText(StringUtil.implode(list, "\n"));

            Long id = hasd.getId();
            ContextObject object = new ContextObject(id, row, ContextType.CONTEXT_ROUTE_TO);
            contextMenuMap.put(i, object);
            // The loop counter cannot be captured by the anonymous listener, so a final copy is
            // taken; the post-increment makes routeToId equal the key just stored.
            final int routeToId = i++;

            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                    // The item id passed here is what onContextItemSelected uses to look the row
                    // up in contextMenuMap.
                    menu.add(0, routeToId, 0, getResources().getString(R.string.startNavigation));
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // not consumed, so the long click opens the context menu
                    return false;
                }
            });

            layout.addView(row);
        }

        return layout;
    }

    /**
     * Builds the display lines for a stop: a type header, with the identification number and
     * receiver name added for letters and subscriptions, followed by the formatted address lines.
     */
    private List<String> createStopName(HistoryAreaStopDo stop, int index) {

        List<String> list = new ArrayList<String>(4);
        switch (stop.getType()) {
        case POI:
            list.add(getResources().getString(R.string.poi));
            break;
        case LETTER:
            list.add(new StringBuilder(getResources().getString(R.string.letter)).append(": ").append(
                    stop.getIdentificationNumber()).toString());
            list.add(stop.getReceiverName());
            break;
        case PARCEL:
            list.add(getResources().getString(R.string.parcel));
            break;
        case SUBSCRIPTION:
            list.add(new StringBuilder(getResources().getString(R.string.subscription)).append(": ").append(
                    stop.getIdentificationNumber()).toString());
            list.add(stop.getReceiverName());
            break;
        // Any other type gets no header, so only the address lines are shown.
        default:
            break;
        }
        list.addAll(FormUtil.formatAddress(stop.getCountry(), stop.getPostcode(), stop.getCity(), stop.getDistrict(),
                stop.getStreet(), stop.getHouseNumber(), stop.getHouseNumberExtension()));

        return list;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index assigned in getDetailView.
        ContextObject object = contextMenuMap.get(item.getItemId());

        HistoryTourDao dao = null;
        HistoryAreaStopDo hasd;
        try {
            dao = HistoryTourDaoImpl.newInstance(this, true);
            // The stop is reloaded from the database by id instead of being kept in the
            // ContextObject.
            hasd = dao.get(HistoryAreaStopDo.class, object.getStopId());
        } finally {
            if (dao != null) {
                dao.release();
            }
        }

        switch (object.getContextType()) {
        case CONTEXT_ROUTE_TO:

            // Navigation targets the stop's X and Y on foot, and the handler's result is returned
            // as whether the selection was handled.
            return GoogleMapsNavigationHandler.navigate(HistoryAreaTourPartRegistrationDetailActivity.this,
                    hasd.getX(), hasd.getY(), GoogleMapsNavigationHandler.Vehicle.FOOT);

        default:
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // The extra defaults to false, so back behaves normally unless the launching intent set
        // it.
        if (getIntent().getBooleanExtra("skipTourOnBack", false)) {

            // Instead of returning to the previous screen, this opens the area registration screen
            // for the tour that owns this part.
            Intent intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra("registration_type", RegistrationType.AREA);
            intent.putExtra("registration_id", getDetailObject().getHistoryAreaTourId());
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected HistoryAreaTourDo getHistoryAreaTour() {

        return getDetailObject().getHistoryAreaTour(null);
    }

    /**
     * Per-row data for the context menu; the shown code reads only stopId and contextType.
     */
    private static class ContextObject {

        private Long stopId;
        private View view;
        private ContextType contextType;
        private boolean marked;
        private Drawable defaultColor;

        public ContextObject(Long regId, View view, ContextType contextType) {

            // The short form starts the row unmarked and with no default color.
            this(regId, view, contextType, false, null);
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
}
