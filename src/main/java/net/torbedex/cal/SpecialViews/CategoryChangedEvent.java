/*
 * Empty marker event that EditColorCategories posts on the EventBus after the category names are
 * saved.
 */
package net.torbedex.cal.SpecialViews;

public class CategoryChangedEvent {
    public CategoryChangedEvent() {
        //empty constructor
    }
}
