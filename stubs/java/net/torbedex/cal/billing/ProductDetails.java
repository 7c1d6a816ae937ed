package net.torbedex.cal.billing;

/** Stand-in for the Play store's product listing; the stand-in store lists every product at one price. */
public class ProductDetails {
    public String getPrice() {
        return "$" + getPriceAmount();
    }

    public double getPriceAmount() {
        // Same price for every product.
        return 1.99;
    }

    public String getCurrencyCode() {
        return "USD";
    }
}
