/*
 * Immutable value: the three fields are final and set only in the constructor, which drops its id
 * argument, and the getters return them unchanged.
 */
package net.torbedex.cal.Utils;

/** One location or contact suggestion: an icon, a title and a subtitle. The id is always 0 and unread. */
public class AutoSuggestion {
    private final int iconRes;
    private final String title;
    private final String subtitle;

    public AutoSuggestion(int id, int iconRes, String title, String subtitle) {
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
