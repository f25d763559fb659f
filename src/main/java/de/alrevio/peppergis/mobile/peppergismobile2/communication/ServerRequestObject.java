/*
 * Method-free marker interface, the common supertype of the request object interfaces.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

public interface ServerRequestObject {
}
