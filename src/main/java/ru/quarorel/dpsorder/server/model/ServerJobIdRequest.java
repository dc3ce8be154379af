package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a card registration request: the id of the job to poll, or the reason it was
 * refused.
 */
public class ServerJobIdRequest {
    public boolean success;
    public String job_id;
    public String reason;
}
