package net.torbedex.cal;

/**
 * The Evernote login state changed; Settings reads it again.
 */
class EvernoteLoginEvent {}
