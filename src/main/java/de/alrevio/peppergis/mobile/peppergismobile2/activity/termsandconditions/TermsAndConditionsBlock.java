package de.alrevio.peppergis.mobile.peppergismobile2.activity.termsandconditions;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Only the two URLs are stored. Equality and hash code both use exactly these fields, so two
 * blocks are equal when both URLs match, and two null URLs count as a match.
 */
public class TermsAndConditionsBlock {

    private String termsAndConditionsUrl;
    private String policyUrl;

    /**
     * Konstruktor.
     * @param termsAndConditionsText Nutzungsbedingungen als String.
     * @param termsAndConditionsUrl Nutzungsbedingungen als URL, über die sie geladen werden können.
     * @param policyText Datenschutzbestimmungen als String.
     * @param policyUrl Datenschutzbestimmungen als URL, über die sie geladen werden können.
     */
    public TermsAndConditionsBlock(String termsAndConditionsText, String termsAndConditionsUrl, String policyText, String policyUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
        this.policyUrl = policyUrl;
    }

    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails this check and yields false. Subclass instances pass it.
        if (obj instanceof TermsAndConditionsBlock) {
            TermsAndConditionsBlock other = (TermsAndConditionsBlock)obj;
            return new EqualsBuilder().append(termsAndConditionsUrl, other.termsAndConditionsUrl).append(policyUrl, other.policyUrl).isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(termsAndConditionsUrl).append(policyUrl).toHashCode();
    }
}
