package net.torbedex.cal.billing;

/** Stand-in for a Play billing purchase record. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
