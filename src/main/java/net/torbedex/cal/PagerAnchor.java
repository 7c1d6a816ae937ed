package net.torbedex.cal;

/**
 * Package-private class with no members beyond the implicit constructor.
 */
class PagerAnchor {}
