/*
 * Shows a take-picture text button until image bytes exist, then swaps in an image button that
 * shows the picture downsampled to the widget width. A click on either button checks for a camera
 * and the camera permission, asks for that permission through the host activity when it is
 * missing, and starts the system capture activity. The host must call setActivity and set both
 * request codes before a click. It must also forward permission and activity results to
 * onRequestPermissionsResult and onCaptureResult. Each image change or resize goes through one
 * posted render Runnable, which updates the buttons and then notifies the registered listeners.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageCaptureWidget extends FrameLayout implements ActivityCompat.OnRequestPermissionsResultCallback {
    private Context context;


    public static interface ImageChangeListener {

        void imageChanged();
    }

    private Activity activity;
    /**
     * True while a render Runnable is queued or running, so further setImageToButton calls in that
     * window are dropped and rely on the pending run reading the latest imageData.
     */
    private AtomicBoolean posted = new AtomicBoolean(false);
    /**
     * Encoded image bytes, either JPEG from a capture or whatever setImage received; null means no
     * image, and the text button is shown.
     */
    private byte[] imageData;
    /**
     * Bitmap currently on the image button; it is kept only so it can be recycled when replaced or
     * on onDestroy.
     */
    private Bitmap setBitmap;

    private List<ImageChangeListener> listeners = new LinkedList<ImageChangeListener>();

    private Button button;
    private ImageButton captureButton;
    /**
     * Both request codes stay null until their setters are called; while null, the matching result
     * callback ignores every request.
     */
    private Integer allowsRequestCode;
    private Integer takePictureRequestCode;
    private ImageOnClickListener imageOnClickListener;

    public ImageCaptureWidget(Context context) {
        super(context);
        init(context);
    }

    public ImageCaptureWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCaptureWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public ImageCaptureWidget(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // The image button re-renders on its own resize because the sample size depends on the
        // measured widths.
        captureButton = new AppCompatImageButton(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                setImageToButton();
            }
        };
        captureButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // One listener instance serves both buttons, so the text button and the image both start
        // the same capture flow.
        imageOnClickListener = new ImageOnClickListener();
        captureButton.setOnClickListener(imageOnClickListener);

        button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setText(R.string.takePicture);
        button.setOnClickListener(imageOnClickListener);

        // Only the text button is attached at first; the image button replaces it at the same
        // child index once a bitmap decodes.
        addView(button);
    }

    public OnClickListener getOnClickListener() {
        return imageOnClickListener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-renders on resize because a width of 0 before layout yields no bitmap, so the first
        // real size triggers the actual decode.
        this.setImageToButton();
    }

    // Registered as a PreferenceManager.OnActivityResultListener (widget::onCaptureResult): View has a hidden
    // void onActivityResult(int, int, Intent) of its own, so the widget cannot implement that interface itself.
    public boolean onCaptureResult(int requestCode, int resultCode, Intent data) {

        // Handles only a successful result for the capture request code; it returns false
        // otherwise so other registered result listeners can take it. ACTION_IMAGE_CAPTURE without
        // an output URI returns a small bitmap in the "data" extra.
        if (takePictureRequestCode != null && requestCode == takePictureRequestCode && resultCode == Activity.RESULT_OK) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Only the JPEG bytes (quality 100) are kept, which is why the captured bitmap can be
            // recycled right after compressing.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            this.imageData = stream.toByteArray();

            photo.recycle();
            setImageToButton();

            return true;
        }

        return false;

    }

    public void setImageToButton() {
        if (!posted.getAndSet(true)) {
            // The Handler binds to the calling thread's looper, so this must be called on a thread
            // that has one, normally the UI thread.
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = null;
                    if (ImageCaptureWidget.this.imageData != null) {

                        // Uses the widest of the widget and its two buttons, since only one button
                        // is attached at a time. Before layout all are 0, so nothing decodes and
                        // the text button stays.
                        int w = Math.max(ImageCaptureWidget.this.getWidth(), Math.max(ImageCaptureWidget.this.captureButton.getWidth(), ImageCaptureWidget.this.button.getWidth()));
                        Log.i("PEPPER", "W: " + w);
                        if (w > 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                    .permitDiskReads().permitDiskWrites()
                                    .build();
                            // These StrictMode changes are not restored after decoding.
                            StrictMode.setThreadPolicy(policy);
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                            // First pass only reads the image dimensions
                            options.inJustDecodeBounds = true;
                            // With inJustDecodeBounds set, this call fills only outWidth/outHeight
                            // and returns no bitmap.
                            BitmapFactory.decodeByteArray(ImageCaptureWidget.this.imageData, 0, ImageCaptureWidget.this.imageData.length, options);
                            int pW = options.outWidth;
                            int pH = options.outHeight;

                            if (pW > 0 && pW > 0) {
                                double fact = ((double) pW) / w;
                                Log.i("PEPPER", "Factor: " + fact);
                                options = new BitmapFactory.Options();

                                // The sample size is image width over display width, rounded and
                                // at least 1. For example, 1200 px into 400 px gives 3.0 and
                                // sample size 3. A 300 px image into 400 px gives 0.75, which
                                // rounds to 1, so small images decode at full size.
                                options.inSampleSize = Math.max(1, (int) Math.round(fact));

                                bmp = BitmapFactory.decodeByteArray(ImageCaptureWidget.this.imageData, 0, ImageCaptureWidget.this.imageData.length, options);
                            }
                        }
                        if (bmp != null) {
                            // The minimum width is set only when a bitmap decoded, so the image
                            // button spans the width used for scaling.
                            ImageCaptureWidget.this.captureButton.setMinimumWidth(w);
                            ImageCaptureWidget.this.captureButton.setMinimumHeight(0);
                        }

                    }
                    // The new bitmap goes onto the button before the old one is recycled, so the
                    // button never holds a recycled bitmap.
                    ImageCaptureWidget.this.captureButton.setImageBitmap(bmp);

                    if (ImageCaptureWidget.this.setBitmap != null) {
                        ImageCaptureWidget.this.setBitmap.recycle();
                    }
                    ImageCaptureWidget.this.setBitmap = bmp;

                    // Show the text button without an image, the image button otherwise
                    if (bmp == null) {
                        // indexOfChild returns -1 when the button is not attached, so the swap
                        // runs only when the shown state actually changes, and it keeps the child
                        // position.
                        int i = ImageCaptureWidget.this.indexOfChild(ImageCaptureWidget.this.captureButton);
                        Log.i("PEPPER", "Button " + i);
                        if (i >= 0) {
                            ImageCaptureWidget.this.removeView(ImageCaptureWidget.this.captureButton);
                            ImageCaptureWidget.this.addView(ImageCaptureWidget.this.button, i);
                        }
                    } else {
                        int i = ImageCaptureWidget.this.indexOfChild(ImageCaptureWidget.this.button);
                        Log.i("PEPPER", "Capture " + i);
                        if (i >= 0) {
                            ImageCaptureWidget.this.removeView(ImageCaptureWidget.this.button);
                            ImageCaptureWidget.this.addView(ImageCaptureWidget.this.captureButton, i);
                        }

                    }

                    // Listeners fire on every render, including resizes with unchanged data, not
                    // only on new images.
                    fireImageDataChanged();

                    // Cleared last so that calls arriving during this run are dropped rather than
                    // queuing a second render.
                    ImageCaptureWidget.this.posted.set(false);
                }
            });

        }
    }

    private void fireImageDataChanged() {
        for (ImageChangeListener l : listeners) {
            l.imageChanged();
        }
    }

    public void clear() {
        // Null data makes the next render show the text button and recycle the displayed bitmap.
        setImage(null);
    }

    public void setImage(byte[] image) {
        this.imageData = image;
        setImageToButton();
    }

    public byte[] getImage() {
        // Returns the stored array itself, not a copy.
        return imageData;
    }

    private class ImageOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks do nothing while the widget is disabled or when the device reports no camera.
            if (ImageCaptureWidget.this.isEnabled()) {
                PackageManager packageManager = ImageCaptureWidget.this.context.getPackageManager();
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    boolean needCam = false;

                    if (ContextCompat.checkSelfPermission(ImageCaptureWidget.this.context,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        needCam = true;
                    }
                    List<String> permissions = new ArrayList<>(1);

                    if (needCam) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if (permissions.isEmpty()) {
                        Logger.info(ImageCaptureWidget.class, "Take");
                        takePicture();
                    } else {
                        Logger.info(ImageCaptureWidget.class, "Perm");
                        String[] sArray = new String[permissions.size()];
                        sArray = permissions.toArray(sArray);
                        // The result is delivered to the activity's onRequestPermissionsResult,
                        // which must forward it here. allowsRequestCode is unboxed, so it must be
                        // set first.
                        ActivityCompat.requestPermissions(ImageCaptureWidget.this.activity,
                                sArray,
                                allowsRequestCode);
                    }
                }
            }
        }

    }

    public void setAllowsRequestCode(Integer allowsRequestCode) {
        this.allowsRequestCode = allowsRequestCode;
    }

    public void setTakePictureRequestCode(Integer takePictureRequestCode) {
        this.takePictureRequestCode = takePictureRequestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (allowsRequestCode != null && requestCode == allowsRequestCode) {
            // Starting from grantResults.length > 0 makes an empty result, such as an interrupted
            // request, count as denied; any single denial also blocks the capture.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted)
                takePicture();

        }
    }

    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo comes back through the activity's result callback under
        // takePictureRequestCode, which must reach onCaptureResult.
        activity.startActivityForResult(takePictureIntent, takePictureRequestCode);
    }


    /**
     * Recycles the displayed bitmap; the host calls this when it is torn down, after which no
     * further render should run.
     */
    public void onDestroy() {
        if (setBitmap != null) {
            setBitmap.recycle();
        }


    }

    public void addImageChangeListener(ImageChangeListener l)
    {
        // Listeners are kept in order with duplicates allowed, so a listener added twice is
        // notified twice per render.
        this.listeners.add(l);
    }

    public void removeImageChangeListener(ImageChangeListener l)
    {
        listeners.remove(l);
    }
}
