package net.torbedex.cal.Utils;

/** One location or contact suggestion: an icon, a title and a subtitle. */
public class AutoSuggestion {
    private final int id;
    private final int iconRes;
    private final String title;
    private final String subtitle;

    public AutoSuggestion(int id, int iconRes, String title, String subtitle) {
        this.id = id;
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
