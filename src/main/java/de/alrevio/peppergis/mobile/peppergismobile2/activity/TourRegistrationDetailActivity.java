/*
 * Shows the parts of one tour as numbered rows with a status image, and tapping a row opens that
 * tour part's stop list with its 1-based index. When the tour has exactly one part,
 * skipIfNecessary opens that part at once and flags it so that pressing back from it goes to the
 * tour's registration screen and not to this view. getDetailView fills rows, which refreshColors
 * reads later. Each DAO is released in a finally block.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;

import java.util.ArrayList;
import java.util.List;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class TourRegistrationDetailActivity extends AbstractTourRegistrationDetailActivity<TourDo> {
    /**
     * Tour part id paired with its row, in display order, for refreshColors.
     */
    private List<Tupel<Long, TableRow>> rows;

    @Override
    protected boolean skipIfNecessary() {
        // check if this tour has only one tour part
        // if so, skip this view and open the tour part view
        TourDo tourDo = getDetailObject();
        List<TourPartDo> tourParts;
        TourDao tourDao = null;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            tourParts = tourDo.getTourParts(tourDao);
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        // The single part is opened with index "1" and skipTourOnBack set. The method returns true
        // only when it has started that view; zero or several parts return false.
        if (tourParts.size() == 1) {
            Intent intent = new Intent(this, TourPartRegistrationDetailActivity.class);
            intent.putExtra("registration_id", tourParts.get(0).getId());
            intent.putExtra("tourPartIndex", "1");
            intent.putExtra("skipTourOnBack", true);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected TourDo fetchDetailObject() {
        TourDo tourDo;
        TourDao tourDao = null;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            tourDo = tourDao.get(TourDo.class, getRegistrationId());
        } finally {
            if (tourDao!=null) {
                tourDao.release();
            }
        }
        return tourDo;
    }

    @Override
    protected String getDetailTitle() {
        // The title is the tour name alone, with no index.
        return getDetailObject().getName();
    }

    @Override
    protected View getDetailView() {
        // Statuses are computed for all parts inside one DAO session before any row is built.
        List<Tupel<TourPartDo, TourObjectStatus>> tourPartTupels;
        TourDao tourDao =null;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            List<TourPartDo> tourDos = getDetailObject().getTourParts(tourDao);
            tourPartTupels = new ArrayList<Tupel<TourPartDo, TourObjectStatus>>(tourDos.size());
            for (TourPartDo tourPartDo : tourDos) {
                tourPartTupels.add(new Tupel<TourPartDo, TourObjectStatus>(tourPartDo, TourUtil.getTourPartStatus(tourPartDo, tourDao)));
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        TableLayout tr = (TableLayout) layoutInflater.inflate(R.layout.tourregistration_frame, null);
        // Counting starts at 1, so both the label and the index passed on are 1-based: the second
        // part named "East" shows "2 East" and opens with "2".
        int i = 1;
        rows = new ArrayList<>(tourPartTupels.size());
        for (Tupel<TourPartDo, TourObjectStatus> tourPartTupel : tourPartTupels) {
            TableRow rowView = (TableRow) layoutInflater.inflate(R.layout.default_tour_row, null);
            TextView rowLabel = (TextView) rowView.findViewById(R.id.tourRowText);
            TourPartDo tourPartDo = tourPartTupel.getElement1();
            String tourPartName = tourPartDo.getName();
            String titleObject = Integer.toString(i);
            if (!StringUtil.isBlank(tourPartName)) {
                titleObject = titleObject + " " + tourPartName.trim();
            }
            rowLabel.setText(titleObject);
            Integer drawable = TourUtil.getColorForStatus(tourPartTupel.getElement2());
            if (drawable != null) {
                ImageView imageView = (ImageView) rowView.findViewById(R.id.tourRowImage);
                imageView.setImageResource(drawable);
            }
            // Captured per row, so each click passes its own row's number.
            final Integer index = i;
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startTourPartView(tourPartDo, index);
                }
            });
            tr.addView(rowView);
            rows.add(new Tupel<>(tourPartDo.getId(), rowView));
            i++;
        }
        return tr;
    }

    /**
     * skipTourOnBack is not set here, so back from the tour part returns to this list.
     */
    private void startTourPartView(TourPartDo tourPartDo, int index) {
        Intent intent = new Intent(this, TourPartRegistrationDetailActivity.class);
        intent.putExtra("registration_id", tourPartDo.getId());
        intent.putExtra("tourPartIndex", Integer.toString(index));
        startActivity(intent);
    }

    @Override
    protected TourDo getTour() {
        // The detail object is the tour itself.
        return getDetailObject();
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
                TourPartDo tourPartDo = tourDao.get(TourPartDo.class, stopStatusTupel.getElement1());
                if (tourPartDo == null) {
                    continue;
                }
                Integer drawable = TourUtil.getColorForStatus(TourUtil.getTourPartStatus(tourPartDo, tourDao));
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
