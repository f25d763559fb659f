package de.alrevio.peppergis.mobile.peppergismobile2.activity.termsandconditions;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Holds static helpers only. The private constructor prevents instances.
 */
public final class TermsAndConditionsUtil {

    private TermsAndConditionsUtil() {
        // leer
    }

    /**
     * Erzeugt eine TermsAndConditionsBlock Repräsentation einer geparsten Response.
     *
     * @param response Result Response.
     * @return TermsAndConditionsBlock aus Result Response.
     * @throws InvalidProtocolBufferException Falls Protobuffer-Message nicht deserialisiert werden konnte.
     */
    public static TermsAndConditionsBlock getBlockFromMessage(byte[] response) throws InvalidProtocolBufferException {
        Mobile.TermsAndConditions termsAndConditionsProtoMessage;
        // Bytes that are not a valid TermsAndConditions message throw
        // InvalidProtocolBufferException. The caller has to handle that.
        termsAndConditionsProtoMessage = Mobile.TermsAndConditions.parseFrom(response);

        String termsAndConditionsText = termsAndConditionsProtoMessage.getTermText();
        // For unset fields, protobuf getters return the field default rather than null. For
        // strings that is empty unless the schema sets another default, so a missing URL reaches
        // isShowable as blank.
        String termsAndConditionsUrl = termsAndConditionsProtoMessage.getTermUrl();
        String policyText = termsAndConditionsProtoMessage.getPolicyText();
        String policyUrl = termsAndConditionsProtoMessage.getPolicyUrl();

        return new TermsAndConditionsBlock(termsAndConditionsText, termsAndConditionsUrl, policyText, policyUrl);
    }

    /**
     * Erzeugt eine TermsAndConditionsBlock Repräsentation einem des DB Domainobjekts.
     *
     * @param termsAndConditionsDo Domainobjekt für T&C.
     * @return TermsAndConditionsBlock aus DB Domainobjekt.
     */
    public static TermsAndConditionsBlock getBlockFromDo(TermsAndConditionsDo termsAndConditionsDo) {
        // A null termsAndConditionsDo throws NullPointerException.
        return new TermsAndConditionsBlock(termsAndConditionsDo.getTermsAndConditionsText(),
                termsAndConditionsDo.getTermsAndConditionsUrl(),
                termsAndConditionsDo.getPolicyText(),
                termsAndConditionsDo.getPolicyUrl());
    }

    /**
     * Gleichheitsprüfung von zwei TermsAndConditionsBlock-Objekten.
     *
     * @param termsAndConditionsBlock1 Objekt 1.
     * @param termsAndConditionsBlock2 Objekt 2.
     * @return (T,F) falls URL von T&C gleich, aber nicht von Datenschutzbestimmungen,
     * (F,T) falls URL von T&C ungleich, aber von Datenschutzbestimmungen gleich, (F,F) falls beide ungleich.
     */
    public static Tupel<Boolean, Boolean> equals(TermsAndConditionsBlock termsAndConditionsBlock1,
                                                 TermsAndConditionsBlock termsAndConditionsBlock2) {
        // Both blocks must be non-null. Each tuple element is true when the two URLs are equal,
        // and two nulls count as equal. Example: same terms URL but a different policy URL gives
        // (true, false).
        String termsAndConditionsUrl1 = termsAndConditionsBlock1.getTermsAndConditionsUrl();
        String termsAndConditionsUrl2 = termsAndConditionsBlock2.getTermsAndConditionsUrl();
        boolean isTermsUrlEqual = new EqualsBuilder().append((Object) null, (Object) null).append(termsAndConditionsUrl1, termsAndConditionsUrl2).isEquals();

        String policyUrl1 = termsAndConditionsBlock1.getPolicyUrl();
        String policyUrl2 = termsAndConditionsBlock2.getPolicyUrl();
        boolean isPolicyUrlEqual = new EqualsBuilder().append((Object) null, (Object) null).append(policyUrl1, policyUrl2).isEquals();

        return new Tupel<Boolean, Boolean>(isTermsUrlEqual, isPolicyUrlEqual);
    }

    /**
     * Prüft, ob eine T&C Information anzeigbar ist oder nicht.
     *
     * @param termsAndConditionsBlock T&C Block.
     * @return true - falls darstellbar, false - anderenfalls.
     */
    public static boolean isShowable(TermsAndConditionsBlock termsAndConditionsBlock) {
        // Both URLs must be non-blank, so a block carrying only one of them is not shown. A null
        // block is accepted and yields false.
        return termsAndConditionsBlock != null
                && !StringUtil.isBlank(termsAndConditionsBlock.getTermsAndConditionsUrl())
                && !StringUtil.isBlank(termsAndConditionsBlock.getPolicyUrl());
    }
}
