/*
 * Result of a codeword check: a success flag and a reason string.
 */
package ru.quarorel.dpsorder.server.model;

public class CheckCodewordResponse {
    public boolean success;
    public String reason;
}
