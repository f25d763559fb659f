/*
 * Builds the registration selection screen from local database data: a list of area delivery
 * schedules around today and a list of tours around today, each row launching RegistrationActivity
 * with a type and an id. fillData runs the three fill steps in turn; each step opens a DAO, reads
 * what it needs and releases the DAO in a finally block before building rows. The area rows share
 * contextMap with onContextItemSelected, which maps a context-menu item id back to an area tour
 * whose PDF route is shown. tourRows keeps the built tour rows so onResume can recompute their
 * status icons from fresh database reads.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PdfUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class RegistrationChooseActivity extends AbstractBackActivity {

    /**
     * Pairs each displayed tour with its table row. fillTour sets it to an immutable empty list
     * when there are no tours, and it stays null until fillTour runs, which onResume checks for.
     */
    private List<Tupel<TourDo, TableRow>> tourRows;

    /**
     * Keyed by the row index that fillArea also uses as the context-menu item id; the value holds
     * the action and the area tour id. It is cleared and refilled on each fillArea call.
     */
    private Map<Integer, Tupel<ContextType, Long>> contextMap = new HashMap<>();

    @Override
    protected int[] getElementIds() {
        return new int[]
                { R.layout.registrationchoose_main };
    }

    @Override
    protected void fillData(Intent intent) {
        // One Date instance is shared so that both lists compute their windows from the same
        // moment.
        Date today = new Date();
        fillDefault(today);
        fillArea(today);
        fillTour(today);
    }

    private void fillTour(Date today) {
        TourDao tourDao = null;
        List<Tupel<TourDo, TourObjectStatus>> tours;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            // The window runs from three days before today to four days after, with both ends
            // passed through TimeUtil.normalize; today the 10th gives the 7th to the 14th. Each
            // tour's status is computed while the DAO is still open, because
            // TourUtil.getTourStatus takes the DAO.
            List<TourDo> tourDos = tourDao.fetchToursFromTill(TimeUtil.normalize(TimeUtil.add(today, Calendar.DAY_OF_YEAR, -3)),
                    TimeUtil.normalize(TimeUtil.add(today, Calendar.DAY_OF_YEAR, 4)));
            tours = new ArrayList<Tupel<TourDo, TourObjectStatus>>(tourDos.size());
            for (TourDo tourDo : tourDos) {
                tours.add(new Tupel<>(tourDo, TourUtil.getTourStatus(tourDo, tourDao)));
            }

        } finally {
            if(tourDao != null) {
                tourDao.release();
            }
        }
        TableLayout table = (TableLayout)findViewById(R.id.mainTours);
        // With no tours, both the table and its title are hidden, and tourRows becomes an empty
        // list so onResume skips its refresh.
        if(tours.isEmpty()) {
            table.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.mainToursTitle)).setVisibility(View.GONE);
            tourRows = Collections.emptyList();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            tourRows = new ArrayList<>(tours.size());
            for (Tupel<TourDo, TourObjectStatus> tourTupel : tours) {
                // Inflated without a parent; the row is attached below through table.addView.
                TableRow tourRow = (TableRow)inflater.inflate(R.layout.default_tour_row, null);
                TextView rowText = (TextView)tourRow.findViewById(R.id.tourRowText);
                ImageView rowImage = (ImageView)tourRow.findViewById(R.id.tourRowImage);
                TourDo td = tourTupel.getElement1();
                rowText.setText(createTourText(td));

                // getColorForStatus may return null, and in that case the row keeps the layout's
                // default image.
                Integer image = TourUtil.getColorForStatus(tourTupel.getElement2());
                if(image != null) {
                    rowImage.setImageResource(image);
                }

                // The click handler captures td, so each row starts registration for its own tour
                // id.
                tourRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTour(td.getId());
                    }
                });

                table.addView(tourRow);
                tourRows.add(new Tupel<TourDo, TableRow>(td, tourRow));
            }
        }
    }

    /**
     * Launches RegistrationActivity with type TOUR and the tour id under "registration_id".
     * startArea uses the same keys with type AREA, while startDefault sends only the type NONE.
     */
    private void startTour(Long id) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("registration_type", RegistrationType.TOUR);
        intent.putExtra("registration_id", id);
        startActivity(intent);
    }

    private String createTourText(TourDo tourDo) {
        return tourDo.getName();
    }

    private void fillArea(Date today) {
        TimeDao timeDao = null;
        List<HistoryAreaTourDo> areaTours;
        try {
            timeDao = TimeDaoImpl.newInstance(this, true);
            // The area window spans three days on either side of today and, unlike the tour
            // window, is not passed through normalize.
            areaTours = timeDao.fetchAreaScheduleFromTill(TimeUtil.add(today, Calendar.DAY_OF_YEAR, -3),
                    TimeUtil.add(today, Calendar.DAY_OF_YEAR, 3));
            // The schedule entries of each area tour are requested here with the open DAO. The row
            // builder later calls the same getter with null, after the DAO has been released, to
            // pick the status circle.
            for (HistoryAreaTourDo areaTour : areaTours) {
                areaTour.getAreaScheduleEntries(timeDao);
            }
        } finally {
            if(timeDao != null) {
                timeDao.release();
            }
        }

        TableLayout table = (TableLayout)findViewById(R.id.mainAreaTours);
        // Cleared before rebuilding so that indexes from an earlier fill do not linger.
        contextMap.clear();
        if(areaTours.isEmpty()) {
            table.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.mainAreaToursTitle)).setVisibility(View.GONE);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            // i counts rows from zero and serves as both the context-menu item id and the
            // contextMap key.
            int i = 0;
            for (final HistoryAreaTourDo areaTour : areaTours) {
                TableRow areaRow = (TableRow)inflater.inflate(R.layout.registrationchoose_area_row_new, null);
                TextView rowDate = (TextView)areaRow.findViewById(R.id.mainAreaTourDate);
                rowDate.setText(FormUtil.formatDate(areaTour.getDate()));

                TextView rowShortcut = (TextView)areaRow.findViewById(R.id.mainAreaNumber);
                rowShortcut.setText(areaTour.getShortcut());

                TextView rowName = (TextView)areaRow.findViewById(R.id.mainAreaName);
                rowName.setText(StringUtil.nullToEmpty(areaTour.getAreaName()));

                TextView rowCount = (TextView)areaRow.findViewById(R.id.mainAreaCount);

                // The delivery count sums four amounts, counting null as zero; 100 direct, null
                // manual, 20 subscriptions and 5 weekly papers show 125.
                int count = PrimitiveUtil.nullToZero(areaTour.getDirectDeliveryLeafletAmount());
                count += PrimitiveUtil.nullToZero(areaTour.getManualLeafletAmount());
                count += PrimitiveUtil.nullToZero(areaTour.getSubscriptionAmount());
                count += PrimitiveUtil.nullToZero(areaTour.getWeeklyPaperAmount());

                rowCount.setText(getResources().getString(R.string.deliveryCount) + ": " + Integer.toString(count));

                TextView rowTime = (TextView)areaRow.findViewById(R.id.mainAreaTime);

                rowTime.setText(getResources().getString(R.string.time) + ": " + FormUtil.formatSecondsToMinutes(areaTour.getDurationInSeconds()));

                TextView rowDistance = (TextView)areaRow.findViewById(R.id.mainAreaDistance);

                // Distance is parcel length plus street length in meters, so 1200 + 3300 gives
                // 4500 m. It is handed to FormUtil.formatMetersToKm with 1 as the second argument
                // and suffixed with the kilometer abbreviation.
                int distanceMeters = PrimitiveUtil.nullToZero(areaTour.getParcelLength());
                distanceMeters += PrimitiveUtil.nullToZero(areaTour.getStreetLength());

                rowDistance.setText(getResources().getString(R.string.distance) + ": " +
                        FormUtil.formatMetersToKm(distanceMeters, 1) + " " + getResources().getString(R.string.kilometerShort));

                int pictureDrawable;
                // The circle is red when the tour has no schedule entries and green otherwise.
                if(areaTour.getAreaScheduleEntries(null).isEmpty()) {
                    pictureDrawable = R.drawable.red_circle;
                } else {
                    pictureDrawable = R.drawable.green_circle;
                }
                ImageView pictureImage = (ImageView)areaRow.findViewById(R.id.mainAreaTourAreaStatusImage);
                pictureImage.setImageResource(pictureDrawable);

                areaRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startArea(areaTour.getId());
                    }
                });

                // Every row gets a contextMap entry, but the context-menu listener is attached
                // only when the tour has a non-empty PDF, so rows without one never offer the
                // show-route item.
                contextMap.put(i, new Tupel<>(ContextType.CONTEXT_SHOW_ROUTE, areaTour.getId()));
                byte[] area = areaTour.getPdf();
                if(area != null && area.length > 0) {
                    final int index = i;
                    areaRow.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                            // The item id is the row index, which onContextItemSelected looks up
                            // in contextMap.
                            menu.add(0, index, 0, getResources().getString(R.string.showRoute));
                        }
                    });
                }

                table.addView(areaRow);
                i++;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    // Resolves the selected item back to an area tour id and reloads that tour through a
    // short-lived TourDao, so the PDF bytes come from the database rather than from the row built
    // earlier.
    Tupel<ContextType, Long> objectTupel = contextMap.get(item.getItemId());
    HistoryAreaTourDo aT;

    TourDao tourDao = null;
    try {
        tourDao = TourDaoImpl.newInstance(this, true);
        aT = tourDao.get(HistoryAreaTourDo.class, objectTupel.getElement2());
    } finally {
        if(tourDao != null) {
            tourDao.release();
        }
    }

    // Only CONTEXT_SHOW_ROUTE is handled, by opening the PDF through PdfUtil; any other type
    // returns false so that normal menu handling continues.
    switch (objectTupel.getElement1()) {
        case CONTEXT_SHOW_ROUTE:
            PdfUtil.showPdf(aT.getPdf(), this);
            return true;
        default:
            return false;
    }
}

    private void fillDefault(Date today) {
        // The default entry is hidden here, so its click handler fires only if something makes the
        // view visible again.
        View defaultView = findViewById(R.id.mainNewDefault);
        defaultView.setVisibility(View.GONE);
        defaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDefault();
            }
        });
    }

    private void startDefault() {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("registration_type", RegistrationType.NONE);
        startActivity(intent);
    }

    private void startArea(long id) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("registration_type", RegistrationType.AREA);
        intent.putExtra("registration_id", id);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads every listed tour by id and recomputes its status, so the icons reflect changes
        // made while another activity, such as the registration screen, was in front. Rows whose
        // status maps to no image keep their previous icon.
        if(tourRows != null && !tourRows.isEmpty()) {
            TourDao tourDao = null;
            try {
                tourDao = TourDaoImpl.newInstance(this, true);
                for(Tupel<TourDo, TableRow> tourRowTupel : tourRows) {
                    TourDo tourDo = tourDao.get(TourDo.class, tourRowTupel.getElement1().getId());
                    Integer image = TourUtil.getColorForStatus(TourUtil.getTourStatus(tourDo, tourDao));
                    if(image != null) {
                        ImageView rowImage = (ImageView)tourRowTupel.getElement2().findViewById(R.id.tourRowImage);
                        rowImage.setImageResource(image);
                    }
                }
            } finally {
                if(tourDao != null) {
                    tourDao.release();
                }
            }

        }
    }

    /**
     * Kinds of context-menu action stored in contextMap; CONTEXT_SHOW_ROUTE is the only one.
     */
    protected enum ContextType
    {
        CONTEXT_SHOW_ROUTE
    }
}
