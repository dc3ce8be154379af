package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a sent rating; a null answer means the request failed.
 */
public class RatingResponse {
}
