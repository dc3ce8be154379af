package ru.quarorel.dpsorder.model;

/**
 * A payment method offered at checkout with its label. toString gives the label, so the method
 * list adapter shows it.
 */
public class PaymentMethodsModel {

    public enum METHOD {
        CASH, CARD, LINK, CARD_COURIER, BONUS, GOOGLE_PAY
    }

    private String text;
    private final METHOD method;

    public PaymentMethodsModel(String text, METHOD method) {
        this.text = text;
        this.method = method;
    }

    public METHOD getMethod() {
        return method;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
