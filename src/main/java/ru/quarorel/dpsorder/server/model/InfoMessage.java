package ru.quarorel.dpsorder.server.model;

/**
 * A message from the server shown at checkout; only types 1 and 3 are shown.
 */
public class InfoMessage {
    private int type;
    private String text;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
