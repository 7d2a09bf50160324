/*
 * Plain holder for one message, filled through its setters and read by CustomListAdapter. who is 0
 * for company messages, which the adapter shows on a white background.
 */
package com.brisara.forlog;

/**
 * One row of the message list: headline (sender), text, date, milliseconds and sender user id.
 */
public class Message {

    private String headline;
    private String text;
    private String date;
    /**
     * Stored as an int, so a millisecond timestamp will not fit; only a smaller value can be held.
     */
    private int milli;
    /**
     * Any non-zero value gets the coloured background in CustomListAdapter.
     */
    private int who;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getMilli() {
        return milli;
    }

    public void setMilli(int milli) {
        this.milli = milli;
    }

    public int getWho() {
        return who;
    }

    public void setWho(int who) {
        this.who = who;
    }
}
