/*
 * Shows image bytes as one image button downsampled to its parent's width, hides that button when
 * nothing decodes, and opens the full image through ImageUtil.showImage on click. Each setImage,
 * clear or resize posts at most one pending render Runnable, guarded by posted. That Runnable
 * decodes the bitmap, puts it on the button, recycles the previous bitmap and invalidates the
 * optional parentView.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import de.alrevio.peppergis.mobile.peppergismobile2.util.ImageUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImageViewWidget extends FrameLayout {
    private Context context;

    private AtomicBoolean posted = new AtomicBoolean(false);
    private byte[] image = null;
    private Bitmap setBitmap;
    private ImageButton captureButton;
    /**
     * May be null; when set, it is invalidated after each render so it redraws with the new
     * content.
     */
    private View parentView;

    public ImageViewWidget(Context context, View parentView) {
        super(context);

        this.context = context;
        this.parentView = parentView;

        captureButton = new AppCompatImageButton(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                setImageToButton();
            }
        };
        captureButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        captureButton.setOnClickListener(new ImageOnClickListener());

        addView(captureButton);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.setImageToButton();
    }

    public byte[] getImage() {
        return this.image;
    }

    public void setImage(byte[] image) {
        this.image = image;
        setImageToButton();
    }

    private void setImageToButton() {
        if (!posted.getAndSet(true)) {
            // new Handler() binds to the calling thread's looper, so rendering happens later on
            // that thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = null;
                    // An empty array is treated like null: no bitmap and the button hidden.
                    if (ImageViewWidget.this.image != null && ImageViewWidget.this.image.length > 0) {

                        BitmapFactory.Options options = new BitmapFactory.Options();


                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                .permitDiskReads().permitDiskWrites()
                                .build();
                        StrictMode.setThreadPolicy(policy);
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                        // First pass only reads the image dimensions
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(image, 0, image.length, options);
                        int pW = options.outWidth;
                        int pH = options.outHeight;
                        if (pW > 0 && pH > 0) {

                            // The width comes from the button's parent, which is this widget while
                            // attached.
                            ViewGroup v = (ViewGroup) captureButton.getParent();

                            int w = v.getWidth();
                            // The width is capped at the image width so small images are never
                            // scaled up. For example, a parent of 800 px and an image of 600 px
                            // gives w 600 and sample size 1. An image of 2400 px gives w 800 and
                            // sample size 3.
                            if (pW<w)
                            {
                                w = pW;
                            }
                            if (w > 0) {
                                Log.i("PEPPER", "W: " + w + ", H: " + 0);

                                BitmapFactory.Options op2 = new BitmapFactory.Options();
                                op2.inSampleSize = Math.max(1, (int) Math.round(((double) pW) / w));

                                bmp = BitmapFactory.decodeByteArray(image, 0, image.length, op2);
                            }

                            // This runs even when w is 0 before layout; a later onSizeChanged
                            // re-renders with the real width.
                            captureButton.setMinimumWidth(w);
                            captureButton.setMinimumHeight(0);
                        }
                    }
                    captureButton.setImageBitmap(bmp);

                    // GONE removes the button from layout entirely when there is no bitmap.
                    captureButton.setVisibility(bmp == null ? View.GONE : View.VISIBLE);

                    if (setBitmap !=null)
                    {
                        setBitmap.recycle();
                    }

                    setBitmap = bmp;

                    if (parentView !=null)
                    {
                        parentView.invalidate();
                    }

                    // Reset at the end, so only calls after this run finishes can post a new
                    // render.
                    ImageViewWidget.this.posted.set(false);
                }
            });

        }
    }

    public void clear() {
        setImage(null);
    }

    public void onDestroy() {
        if (setBitmap!=null)
        {
            setBitmap.recycle();
        }
    }

    private class ImageOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks with no image bytes are ignored.
            if (image!=null && image.length>0) {

                ImageUtil.showImage(image,context);
            }
        }

    }

}
