/*
 * Declares the accessors a stored communication request offers: a read-only id, an external id,
 * request and response dates, a status, the responding user's name and comment, and the request's
 * own comment, date and HTML flag.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces;

import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;

import java.util.Date;

public interface CommunicationRequest {

    /**
     * Has no setter, unlike every other property in this interface.
     */
    public Long getId();
    public String getExternalId();
    public void setExternalId(String externalId);
    public Date getRequestDate();
    public void setRequestDate(Date requestDate);
    public Date getResponseDate();
    public void setResponseDate(Date responseDate);
    public CommunicationRequestStatus getStatus();
    public void setStatus(CommunicationRequestStatus status);
    public String getResponseUserName();
    public void setResponseUserName(String responseUserName);
    public String getResponseComment();
    public void setResponseComment(String responseComment);
    public String getComment();
    public void setComment(String comment);
    public Date getDate();
    public void setDate(Date date);
    public Boolean getIsCommentHtml();
    public void setIsCommentHtml(Boolean isCommentHtml);
}
