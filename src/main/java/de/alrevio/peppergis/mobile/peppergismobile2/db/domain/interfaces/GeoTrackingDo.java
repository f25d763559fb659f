/*
 * Declares a tracked position record: a read-only id, a tracking type, x and y coordinates, a date
 * and a flag for whether it was transmitted.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces;

import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

public interface GeoTrackingDo {

    public Long getId();
    public GeoTrackingType getType();
    public void setType(GeoTrackingType type);
    public Double getX();
    public void setX(Double x);
    public Double getY();
    public void setY(Double y);
    public Date getDate();
    public void setDate(Date date);
    public Boolean getTransmitted();
    public void setTransmitted(Boolean transmitted);
}
