package ru.quarorel.dpsorder.server.model;

/**
 * State of a card registration job. When success is false, reason is one of EMAIL_USED_ALREADY,
 * PHONE_USED_ALREADY, CARD_ALREADY_HAVE, WRONG_EMAIL_FORMAT, NOT_ENOUGH_PARAMS, WRONG_API_KEY,
 * JOB_NOT_FOUND, JOB_IN_PROCESS or CARD_SERVICE_ERROR.
 */
public class CardRegistration {
    public boolean success;
    public String reason;
}
