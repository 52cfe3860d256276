package com.ultrasdk.bean;

/**
 * Stand-in for another SDK's share description, which can't be had: only the title and text that
 * the Bloc stand-in shares.
 */
public class ShareInfo {
    private final String title;
    private final String text;

    public ShareInfo(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
