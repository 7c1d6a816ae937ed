/*
 * Package-private callback whose single method, onDone, takes nothing and returns nothing.
 */
package net.torbedex.cal;

interface OnCompleteListener {
    void onDone();
}
