/*
 * Base for screens whose left toolbar image is the home icon; tapping it starts DashBoardActivity,
 * and everything else comes from AbstractActivity.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.view.View;

import de.alrevio.peppergis.mobile.peppergismobile2.R;

import org.ralsarix.util.datatypes.Tupel;

public abstract class AbstractBackActivity extends AbstractActivity {

    @Override
    protected Tupel<Integer, View.OnClickListener> getLeftImage() {
        return new Tupel<>(R.drawable.home, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AbstractBackActivity.this, DashBoardActivity.class);
                startActivity(intent);
            }
        });
    }
}
