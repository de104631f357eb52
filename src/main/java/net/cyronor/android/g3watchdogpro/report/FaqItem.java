package net.cyronor.android.g3watchdogpro.report;

/** Represents a (title, content, expanded) in a custom list. */
final class FaqItem {
    /**
     * Items start collapsed. The expanded flag is toggled by FaqToggleListener.
     */
    public FaqItem(String title, String content) {
        this.title = title;
        this.content = content;
        this.expanded = false;
    }

    public String title;
    public String content;
    public boolean expanded;
}
