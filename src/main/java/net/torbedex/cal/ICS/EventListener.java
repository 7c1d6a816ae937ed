/*
 * Callback that receives each parsed event in file order, then null once reading has finished.
 */
package net.torbedex.cal.ICS;

import net.torbedex.cal.EventDetails;

interface EventListener {
    public void onEvent(EventDetails event);
}
