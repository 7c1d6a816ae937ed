package net.torbedex.cal;

/**
 * A pager moved to another page; CalActivity updates its title.
 */
class PageChangedEvent {}
