/*
 * Checked exception that carries only a message and no cause.
 */
package net.torbedex.cal.recurrence;

public class RecurrenceException extends  Exception {
    public RecurrenceException(String message) {
        super(message);
    }
}
