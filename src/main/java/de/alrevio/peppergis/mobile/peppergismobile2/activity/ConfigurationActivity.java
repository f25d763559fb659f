/*
 * Settings screen where the user can see their stored login, switch GPS on or off with a pair of
 * image buttons, see the build version code and log out. fillData finds the views and attaches
 * click listeners, then calls loadValues, which loads the user record once through a DAO and shows
 * the GPS state. Every GPS switch goes through activateGps. It swaps the two button images and,
 * when a user record exists, saves the new flag on that record straight away. Logout clears the
 * stored domain data except forms and terms and conditions, then opens the terms-and-conditions
 * screen.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.AbstractDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.HashSet;
import java.util.Set;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class ConfigurationActivity extends AbstractBackActivity {

    private Mobile.UserData userData;
    private boolean gpsActive;
    private boolean origGpsActive;
    private UserDo user;
    private EditText userName;
    private static long currentUpdateRunnableId;

    @Override
    protected int[] getElementIds() {
        // fillData later looks up views such as userName, gpsActive, logout and version by id, so
        // these layouts must supply those ids; if one is left out, its findViewById returns null
        // and fillData fails.
        final int[] elementIds = new int[]{R.layout.configuration_username_input,
                R.layout.configuration_gps,
                R.layout.configuration_version,
                R.layout.configuration_save};
        return elementIds;
    }

    protected String getHeader() {
        return getResources().getString(R.string.settings);
    }

    @Override
    protected Integer getBackgroundForScrollView() {
        return R.color.blue;
    }

    protected void fillData(Intent intent) {

        userName = (EditText) findViewById(R.id.userName);
        userName.setHint(R.string.userName);
        userName.getRootView().setBackgroundColor(getResources().getColor(R.color.blue));

        final ImageView gpsInactive = (ImageView) findViewById(R.id.gpsInactive);
        gpsInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateGps(false);
            }
        });
        final ImageView gpsActive = (ImageView) findViewById(R.id.gpsActive);
        gpsActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateGps(true);
            }
        });

        final View logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        final TextView version = (TextView) findViewById(R.id.version);
        version.setText(Integer.toString(BuildConfig.VERSION_CODE));

        // Runs last because loadValues writes into userName and activateGps looks up both GPS
        // image views, so all of them must already be found.
        loadValues(true);
    }

    private void loadValues(boolean init) {
        // The user is cached in the field, so the DAO is queried at most once per activity
        // instance as long as a record is found.
        if (user == null) {
            MainDao dao = null;
            try {
                dao = MainDaoImpl.newInstance(this, true);
                user = dao.getUserDo();
            } finally {
                if (dao != null) {
                    dao.release();
                }
            }
        }

        // The starting GPS state is captured only on the initial load. With no stored user it
        // defaults to true.
        if (init) {
            if (user != null) {
                origGpsActive = PrimitiveUtil.nullToFalse(user.getGpsActive());
            } else {
                origGpsActive = true;
            }
        }

        // Worked cases: with no user record the flag stays true; with a user whose stored flag is
        // null it becomes false; otherwise the stored value is used.
        gpsActive = true;

        if (user != null) {
            if (init) {
                userName.setText(StringUtil.nullToEmpty(user.getLogin()));
            }

            Boolean gps = user.getGpsActive();
            gpsActive = gps != null ? gps : false;
        }
        // Called on load as well as on clicks, so the images always match the flag. With a user
        // present, this also saves the record even when nothing changed.
        activateGps(gpsActive);
    }

    private void setMobileData(Mobile.UserData userData) {

        this.userData = userData;
    }

    private void activateGps(boolean active) {
        gpsActive = active;
        int activeBtn;
        int inactiveBtn;

        if (active) {
            activeBtn = R.drawable.gps_active_pushed;
            inactiveBtn = R.drawable.gps_inactive_released;
        } else {
            activeBtn = R.drawable.gps_active_released;
            inactiveBtn = R.drawable.gps_inactive_pushed;
        }
        final ImageView gpsActive = (ImageView) findViewById(R.id.gpsActive);
        gpsActive.setImageResource(activeBtn);

        final ImageView gpsInactive = (ImageView) findViewById(R.id.gpsInactive);
        gpsInactive.setImageResource(inactiveBtn);

        // Without a user record only the button images change and nothing is saved.
        if (user != null) {
            user.setGpsActive(active);

            MainDao dao = null;
            try {
                // A new DAO is opened for each toggle and released in finally, so it is freed even
                // if saveOrUpdate throws.
                dao = MainDaoImpl.newInstance(this, false);
                dao.saveOrUpdate(user);
            } finally {
                if (dao != null) {
                    dao.release();
                }
            }
        }
    }


    private void logout() {
        MainDao dao = null;
        try {
            dao = MainDaoImpl.newInstance(this, false);
            // Delete all domain data except forms and terms and conditions
            Set classes = new HashSet<>();
            AbstractDao.DOMAIN_CLASSES.forEach(c -> classes.add(c));
            classes.remove(FormDo.class);
            classes.remove(TermsAndConditionsDo.class);
            dao.deleteAll(classes);
        } finally {
            if (dao != null) {
                dao.release();
            }
        }
        // Reached only if deleteAll did not throw; an exception propagates after the DAO is
        // released, and no navigation happens.
        Intent intent = new Intent(this, TermsAndConditionActivity.class);
        startActivity(intent);
    }

    @Override
    protected Tupel<Integer, View.OnClickListener> getRightImage() {
        return null;
    }

    @Override
    protected int getSpaceTableRowHeight() {
        return 80;
    }
}
