/*
 * Base screen for the app's activities. onCreate sets a title-less window with the default_frame
 * layout, fills the two toolbar images and the header from overridable hooks, and builds the
 * scrolling table from getElementIds. Only then does it call fillData and handleNavigation with
 * the launching intent, so subclasses can find views inside the inflated rows. Hooks that return
 * null mean hide the view or keep the layout default. A new intent reruns navigation and fillData
 * without rebuilding the views, and bitmaps registered through addBitmap are recycled when the
 * activity is destroyed.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;

import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.datatypes.Tupel;

public abstract class AbstractActivity extends AppCompatActivity {

    public static final int SETTING_REQUEST_CODE = 2;

    /**
     * Bitmaps owned by this activity; each is recycled in onDestroy, so nothing may draw them
     * afterwards.
     */
    private List<Bitmap> usedBitmaps = new LinkedList<>();

    /**
     * Inflated rows whose root has the id doubleEntry, collected anew on every doScrollView call
     * and handed out by getDoubleEntryViews.
     */
    private List<View> doubleEntryViews = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_frame);
        final ImageView toolbarLeftImage = (ImageView) findViewById(R.id.toolbarLeftImage);
        Tupel<Integer, View.OnClickListener> leftImage = getLeftImage();
        if (leftImage == null) {
            // INVISIBLE keeps the image's space so the toolbar layout does not shift; the header
            // below uses GONE and gives its space up.
            toolbarLeftImage.setVisibility(View.INVISIBLE);
        } else {
            toolbarLeftImage.setImageResource(leftImage.getElement1());
            toolbarLeftImage.setOnClickListener(leftImage.getElement2());
        }
        final ImageView toolbarRightImage = (ImageView) findViewById(R.id.toolbarRightImage);
        Tupel<Integer, View.OnClickListener> rightImage = getRightImage();
        if (rightImage == null) {
            toolbarRightImage.setVisibility(View.INVISIBLE);
        } else {
            toolbarRightImage.setImageResource(rightImage.getElement1());
            toolbarRightImage.setOnClickListener(rightImage.getElement2());
        }
        final TextView header = (TextView) findViewById(R.id.defaultHeader);
        final String headerString = getHeader();
        if (headerString == null) {
            header.setVisibility(View.GONE);
        } else {
            final Float headerTextSize = getHeaderTextSize();
            if (headerTextSize != null) {
                header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
            }
            header.setText(headerString);
        }
        // Rows must exist before fillData runs, since fillData looks up views inside them.
        doScrollView();
        fillData(getIntent());
        handleNavigation(getIntent());
    }

    /**
     * Inflates each layout id into its own TableRow and puts a spacer row between consecutive
     * elements, so 3 ids yield 5 rows: element, spacer, element, spacer, element. Elements at an
     * index at or past getElementLength are still inflated but set GONE. With 3 ids and a length
     * of 2, only the third element is hidden, while the spacer before it stays.
     */
    protected void doScrollView() {
        final Integer backgroundForScrollView = getBackgroundForScrollView();
        if (backgroundForScrollView != null) {
            final ScrollView scrollView = (ScrollView) findViewById(R.id.defaultScrollView);
            scrollView.setBackgroundResource(backgroundForScrollView);
        }
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.innerTableLayout);
        final int[] elementIds = getElementIds();
        final int length = elementIds.length;
        final Integer elementLength = getElementLength();
        final int spaceTableRowHeight = getSpaceTableRowHeight();
        doubleEntryViews.clear();
        for (int i = 0; i < length; i++) {
            final ViewGroup inflate = (ViewGroup) View.inflate(this, elementIds[i], null);
            if (inflate.getId() == R.id.doubleEntry) {
                doubleEntryViews.add(inflate);
            }
            final TableRow tableRow = new TableRow(this);
            final Integer backgroundForElement = getBackgroundForElement(i);
            if (backgroundForElement != null) {
                tableRow.setBackgroundResource(backgroundForElement);
            }
            tableRow.addView(inflate);
            tableLayout.addView(tableRow);
            if (i != length - 1) {
                final TableRow spaceRow = new TableRow(this);
                spaceRow.setMinimumHeight(spaceTableRowHeight);
                tableLayout.addView(spaceRow);
            }
            if (elementLength != null && i >= elementLength.intValue()) {
                inflate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Spacer height in pixels, used as the minimum height of each spacer row.
     */
    protected int getSpaceTableRowHeight() {
        return 20;
    }

    protected abstract Tupel<Integer, View.OnClickListener> getLeftImage();

    /**
     * The default right image is the settings icon, which opens ConfigurationActivity on top of
     * the current screen.
     */
    protected Tupel<Integer, View.OnClickListener> getRightImage() {
        return new Tupel<>(R.drawable.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AbstractActivity.this, ConfigurationActivity.class);
                startActivity(intent);
            }
        });
    }

    protected abstract int[] getElementIds();

    protected String getHeader() {
        return null;
    }

    protected Float getHeaderTextSize() {
        return null;
    }

    /**
     * Null leaves every element visible; a number n keeps only the first n elements shown.
     */
    protected Integer getElementLength() {
        return null;
    }

    protected abstract void fillData(Intent intent);

    protected Integer getBackgroundForElement(int i) {
        return null;
    }

    protected Integer getBackgroundForScrollView() {
        return null;
    }

    /**
     * The bitmap is recycled in onDestroy, so the caller hands over ownership and must not use it
     * once this activity ends.
     */
    public void addBitmap(Bitmap bitmap) {
        usedBitmaps.add(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (final Bitmap bitmap : usedBitmaps) {
            bitmap.recycle();
        }
        usedBitmaps.clear();
    }

    /**
     * Returns the live list, which the next doScrollView call clears and refills.
     */
    public List<View> getDoubleEntryViews() {
        return doubleEntryViews;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Here navigation runs before fillData, the reverse of the order used in onCreate.
        handleNavigation(intent);
        fillData(intent);
    }

    /**
     * Acts only on the action NAVIGATE. It reads the positions list, the index pos (0 when absent)
     * and the registration type, then hands them to GoogleMapsNavigationHandler with this
     * activity's class for both class arguments. The positions extra must be present and pos must
     * be a valid index into it, or get throws.
     */
    private void handleNavigation(Intent intent) {
        String action = intent.getAction();
        if ("NAVIGATE".equals(action)) {
            List<GoogleMapsNavigationHandler.Target> positions = (List<GoogleMapsNavigationHandler.Target>) intent.getSerializableExtra("positions");
            int pos = intent.getIntExtra("pos", 0);
            GoogleMapsNavigationHandler.Target target = positions.get(pos);
            RegistrationType registrationType = (RegistrationType) intent.getSerializableExtra("registration_type");
            GoogleMapsNavigationHandler.navigate(this, getClass(), positions, pos, getClass(), registrationType);
        }
    }
}
