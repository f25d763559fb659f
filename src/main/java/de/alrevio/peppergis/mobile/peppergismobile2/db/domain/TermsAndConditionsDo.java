/*
 * Maps the terms_and_conditions row: a URL and a text for the terms and for the policy, plus a
 * checked flag for each. The two texts are held in BigData objects built with an
 * InternalStorageHandler, while the URLs are plain strings. Through FileReferencingDo, getBigDatas
 * and getBigDataColumns expose the two texts paired by index with their column names. The text
 * getters and setters pass straight through to those same BigData instances.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

public class TermsAndConditionsDo extends AbstractDo implements FileReferencingDo{

    public static final String TABLENAME = "terms_and_conditions";

    public static final String COL_TERMS_AND_CONDITONS_URL = "terms_and_conditions_url";
    public static final String COL_TERMS_AND_CONDITONS_TEXT = "terms_and_conditions_text";
    public static final String COL_POLICY_URL = "policy_url";
    public static final String COL_POLICY_TEXT = "policy_text";
    public static final String COL_TERMS_AND_CONDITIONS_CHECKED = "terms_and_conditions_checked";
    public static final String COL_POLICY_CHECKED = "policy_checked";

    public static final String[] COLUMNS = {
            "id",
            COL_TERMS_AND_CONDITONS_URL,
            COL_TERMS_AND_CONDITONS_TEXT,
            COL_POLICY_URL,
            COL_POLICY_TEXT,
            COL_TERMS_AND_CONDITIONS_CHECKED,
            COL_POLICY_CHECKED
    };
    /**
     * Parallel to COLUMNS. Both texts are declared TEXT and read back through getBigdata, and the
     * checked flags are stored as INTEGER.
     */
    public static final String[] TYPES = {
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER"
    };

    private String termsAndConditionsUrl;
    /**
     * The terms and policy texts sit in BigData rather than String fields, so their getters and
     * setters convert through getDataAsString and setDataAsString.
     */
    private BigData termsAndConditionsText;
    private String policyUrl;
    private BigData policyText;
    private Boolean termsAndConditionsChecked;
    private Boolean policyChecked;

    public TermsAndConditionsDo(InternalStorageHandler storageHandler,String termsAndConditionsUrl, String termsAndConditionsText, String policyUrl, String policyText, Boolean termsAndConditionsChecked, Boolean policyChecked) {
        super();
        this.termsAndConditionsUrl = termsAndConditionsUrl;
        // Each text gets its own BigData tied to the given storage handler.
        this.termsAndConditionsText = new BigData(storageHandler,termsAndConditionsText);
        this.policyUrl = policyUrl;
        this.policyText = new BigData(storageHandler,policyText);
        this.termsAndConditionsChecked = termsAndConditionsChecked;
        this.policyChecked = policyChecked;
    }

    public TermsAndConditionsDo(DecoratedCursor data,InternalStorageHandler internalStorageHandler) {
        super(data);
        this.termsAndConditionsUrl = data.getString(COL_TERMS_AND_CONDITONS_URL);
        // The text columns need the storage handler to rebuild their BigData; the URL and flag
        // columns are read as plain values.
        this.termsAndConditionsText = data.getBigdata(COL_TERMS_AND_CONDITONS_TEXT,internalStorageHandler);
        this.policyUrl = data.getString(COL_POLICY_URL);
        this.policyText = data.getBigdata(COL_POLICY_TEXT,internalStorageHandler);
        // Both flags are read through getBoolean from their INTEGER columns.
        this.termsAndConditionsChecked = data.getBoolean(COL_TERMS_AND_CONDITIONS_CHECKED);
        this.policyChecked = data.getBoolean(COL_POLICY_CHECKED);
    }

    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
    }

    public String getTermsAndConditionsText() {
        return termsAndConditionsText.getDataAsString();
    }

    public void setTermsAndConditionsText(String termsAndConditionsText) {
        // Updates the existing BigData in place, keeping the object listed by getBigDatas current.
        this.termsAndConditionsText.setDataAsString(termsAndConditionsText);
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    public String getPolicyText() {
        return policyText.getDataAsString();
    }

    public void setPolicyText(String policyText) {
        // Like the terms text, the policy text is changed inside its existing BigData instead of
        // being replaced.
        this.policyText.setDataAsString(policyText);
    }

    public Boolean getTermsAndConditionsChecked() {
        return termsAndConditionsChecked;
    }

    public void setTermsAndConditionsChecked(Boolean termsAndConditionsChecked) {
        this.termsAndConditionsChecked = termsAndConditionsChecked;
    }

    public Boolean getPolicyChecked() {
        return policyChecked;
    }

    public void setPolicyChecked(Boolean policyChecked) {
        this.policyChecked = policyChecked;
    }

    @Override
    public BigData[] getBigDatas() {
        // Order matters: index 0 is the terms text and index 1 the policy text, matching
        // getBigDataColumns.
        return new BigData[]{termsAndConditionsText,policyText};
    }

    @Override
    public String[] getBigDataColumns() {
        // These literals equal COL_TERMS_AND_CONDITONS_TEXT and COL_POLICY_TEXT and must stay in
        // the same order as getBigDatas.
        return new String[]{"terms_and_conditions_text","policy_text"};
    }
}
