package net.torbedex.cal;

class UnusedStub {
	/**
	 * Explicit no-argument constructor; the class holds no state.
	 */
	public UnusedStub() {}
}
