package org.ralsarix.util.datatypes;

public class PrefixIncHolder extends IncHolder {

    private String prefix;

    public PrefixIncHolder(String prefix) {
        this.prefix = prefix;
    }

    /**
     * liefert den naechsten generierten Namen und inkrementiert den zaehler
     */
    public String getNextValue() {
        // The counter starts at 0, so prefix "p" gives "p0", then "p1".
        return prefix + getAndInc();
    }
}
