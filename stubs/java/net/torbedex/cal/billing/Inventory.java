package net.torbedex.cal.billing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the Play billing inventory: the owned products and the queried product details. */
public class Inventory {
    private final Set<String> owned;
    private final List<String> listed;

    Inventory(Set<String> owned, List<String> listed) {
        this.owned = new HashSet<>(owned);
        this.listed = listed;
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    public ProductDetails getProductDetails(String sku) {
        // Details come for any queried SKU, even one the store lacks.
        return listed != null && listed.contains(sku) ? new ProductDetails() : null;
    }
}
