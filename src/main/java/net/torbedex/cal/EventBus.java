/*
 * Exposes a single shared Otto bus that any thread may use.
 */
package net.torbedex.cal;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class EventBus {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

	public static Bus getBus() {
		return bus;
	}

}
