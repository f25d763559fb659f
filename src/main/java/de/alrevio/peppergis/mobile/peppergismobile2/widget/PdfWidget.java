/*
 * Holds a PDF as a byte array behind one full-width button that opens it through PdfUtil when
 * clicked. setPdfUrl stores the bytes, sets the button label and enables the button only for a
 * non-empty array; clear resets it to the "..." placeholder.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.alrevio.peppergis.mobile.peppergismobile2.util.PdfUtil;

public class PdfWidget extends FrameLayout
{
    private Button button;
    private byte[] pdf = null;
    private Context context;


    public PdfWidget(Context context)
    {
        super(context);
        this.context = context;

        button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setText("...");
        button.setOnClickListener(new PdfOnClickListener());
        button.setEnabled(false);
        addView(button);
    }


    /**
     * Checks the bytes again on click, so an empty or null array never reaches PdfUtil.
     */
    private class PdfOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View view) {
            if (pdf != null && pdf.length > 0) {
                PdfUtil.showPdf(pdf, context);
            }
        }
    }


    public byte[] getPdfUrl() {
        return pdf;
    }


    public void setPdfUrl(byte[] pdf, String name)
    {
        this.pdf = pdf;
        // Disabled for null or zero-length data, so the button cannot be clicked while there is
        // nothing to show.
        button.setEnabled(pdf != null && pdf.length > 0);
        button.setText(name);
    }


    public void clear()
    {
        setPdfUrl(null, "...");
    }
}
