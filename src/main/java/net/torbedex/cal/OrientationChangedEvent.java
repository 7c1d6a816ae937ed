package net.torbedex.cal;

/**
 * Posted by CalActivity.onConfigurationChanged; the pagers reset their pages on it.
 */
class OrientationChangedEvent {
	/**
	 * Explicit no-argument constructor; the class holds no state.
	 */
	public OrientationChangedEvent() {}
}
