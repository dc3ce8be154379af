package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

/**
 * A start-up banner. show_type 0 is shown once per id and image, 1 on every start. The window
 * date_start..date_stop is ISO-8601. promotion is the id of the promotion the banner opens, or
 * null.
 */
public class Banner implements Serializable {
    public int id;
    public String image;
    public int show_type;
    public String date_start;
    public String date_stop;
    public Integer promotion;
}
