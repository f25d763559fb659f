/*
 * Extends the from/till request form with a disability-certificate picture and creates disease
 * requests from it. After the inherited fields are built, fillDataSpecific inserts an image
 * section after the comment row and hooks the capture widget to the activity's permission and
 * picture results. For a new request, image changes are copied into a field that createRequestDo
 * puts into the request. For an existing request, the stored certificate is shown disabled, or the
 * section is hidden if the request has none. onDestroy hands cleanup to the widget.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageCaptureWidget;

import java.util.Date;

public class DiseaseRequestViewWrapper extends AbstractFromTillRequestViewWrapper<DiseaseCommunicationRequestDo> {

    /**
     * Image bytes for a new request, updated on every widget change and read by createRequestDo.
     * This field is null until a picture is taken.
     */
    private byte[] disabilityCertification;

    private ImageCaptureWidget imageCaptureWidget;

    protected DiseaseRequestViewWrapper(final CommunicationActivity activity) {
        super(activity);
    }

    protected DiseaseRequestViewWrapper(final CommunicationActivity activity, final DiseaseCommunicationRequestDo request) {
        super(activity, request);
    }

    @Override
    protected void fillDataSpecific() {
        // The inherited fields are built first, so the comment row that serves as the insertion
        // anchor below is already present.
        super.fillDataSpecific();

        final View view = getView();

        final ViewGroup parent = view.findViewById(R.id.newRequest2BaseScrollContent);
        // Without a comment row the section is appended at the end; otherwise it goes directly
        // after the comment row.
        int extensionIdx = parent.getChildCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int id = child.getId();
            if (id == R.id.newRequest2BaseCommentView) {
                extensionIdx = i + 1;
                break;
            }
        }
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View diseaseView = layoutInflater.inflate(R.layout.communication_new_request2_disease_extension, parent, false);
        parent.addView(diseaseView, extensionIdx++);

        imageCaptureWidget = diseaseView.findViewById(R.id.newRequest2DiseaseExtensionImage);
        final View diseaseViewImageView = view.findViewById(R.id.newRequest2DiseaseExtensionImageView);

        // request codes: 2 = camera permission, 1 = take picture
        final CommunicationActivity activity = getActivity();
        // The widget receives both the permission result and the picture result through the
        // activity. It also gets the same codes, so its own requests match these registrations.
        activity.registerRequestPermissionResultListener(CommunicationActivity.ALLOWS, imageCaptureWidget);
        activity.registerActivityResult(CommunicationActivity.TAKE_PICTURE, imageCaptureWidget::onCaptureResult);
        imageCaptureWidget.setAllowsRequestCode(CommunicationActivity.ALLOWS);
        imageCaptureWidget.setTakePictureRequestCode(CommunicationActivity.TAKE_PICTURE);
        imageCaptureWidget.setActivity(activity);


        final DiseaseCommunicationRequestDo request = getRequest();
        if (request == null) {
            // Shows whatever bytes the field already holds, and the listener keeps the field equal
            // to the widget's current image.
            imageCaptureWidget.setImage(disabilityCertification);
            imageCaptureWidget.addImageChangeListener(new ImageCaptureWidget.ImageChangeListener() {
                @Override
                public void imageChanged() {
                    disabilityCertification = imageCaptureWidget.getImage();
                }
            });
        } else {
            final InternalStorageHandler ish = new InternalStorageHandler(getActivity());
            final byte[] certificate = request.getDisabilityCertification();
            // An empty array is treated like null: the whole image row is hidden instead of
            // showing an empty picture.
            if (certificate == null || certificate.length == 0) {
                diseaseViewImageView.setVisibility(View.GONE);
            } else {
                imageCaptureWidget.setImage(certificate);
                imageCaptureWidget.setEnabled(false);
            }
        }

    }

    @Override
    protected int getBackgroundResourceId() {
        return getColorResourceId(CommunicationRequestType.DISEASE);
    }

    @Override
    public CommunicationRequestType getType() {
        return CommunicationRequestType.DISEASE;
    }

    @Override
    protected DiseaseCommunicationRequestDo createRequestDo(final Date from, final String content, final Date till, final Dao dao) {
        final InternalStorageHandler ish = new InternalStorageHandler(getActivity());
        return new DiseaseCommunicationRequestDo(ish, from, content,
                CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, Boolean.FALSE, till, disabilityCertification);
    }

    @Override
    public void onDestroy() {
        // The widget exists only after fillDataSpecific has run, hence the null check.
        if(imageCaptureWidget != null) {
            imageCaptureWidget.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.requestTypeDisease);
    }
}
