/*
 * Builds the JSON bodies for the Google Pay API: a readiness check and a payment sheet request for
 * a total price. Both start from a shared base holding the API version and a shared card method
 * allowing two auth methods and two networks. Only the payment request adds the tokenization
 * block, with gateway and merchant chosen by Settings, and the transaction info. Every call builds
 * new objects, so the caller may change what it gets.
 */
package ru.quarorel.dpsorder.utils;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.quarorel.dpsorder.server.model.Restaurant;

/**
 * Google Pay API (version 2.0) request bodies: card payments on MASTERCARD and VISA, tokenized by
 * the payment gateway, in roubles.
 */
public final class GooglePayUtils {

    private static final String CURRENCY_CODE = "RUB";
    private static final String COUNTRY_CODE = "RU";

    private GooglePayUtils() {
    }

    /**
     * Asks whether the user can pay by card through Google Pay.
     */
    public static JSONObject getIsReadyToPayRequest() {
        try {
            JSONObject request = getBaseRequest();
            // The readiness check carries no tokenization or price; it only asks whether a card of
            // these networks can be used.
            request.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
            return request;
        } catch (JSONException e) {
            // Turned unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The payment sheet request for the final total price (roubles, e.g. "1250.0", sent as
     * "1250.00"), tokenized with the restaurant's gateway and merchant (Settings falls back to the
     * app-wide ones).
     */
    public static JSONObject getPaymentDataRequest(String price, @Nullable Restaurant restaurant) {
        try {
            // A fresh method object, so adding tokenization here leaves the readiness request
            // untouched.
            JSONObject cardPaymentMethod = getBaseCardPaymentMethod();
            cardPaymentMethod.put("tokenizationSpecification", getTokenizationSpecification(restaurant));

            JSONObject transactionInfo = new JSONObject();
            // Half-up to two decimals: "1250.0" becomes "1250.00" and "99.995" becomes "100.00";
            // text that is not a number throws NumberFormatException, which this catch does not
            // handle.
            transactionInfo.put("totalPrice", new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).toPlainString());
            transactionInfo.put("totalPriceStatus", "FINAL");
            transactionInfo.put("currencyCode", CURRENCY_CODE);
            transactionInfo.put("countryCode", COUNTRY_CODE);

            JSONObject request = getBaseRequest();
            request.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod));
            request.put("transactionInfo", transactionInfo);
            return request;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    private static JSONObject getBaseCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"));
        parameters.put("allowedCardNetworks", new JSONArray().put("MASTERCARD").put("VISA"));

        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");
        cardPaymentMethod.put("parameters", parameters);
        return cardPaymentMethod;
    }

    private static JSONObject getTokenizationSpecification(@Nullable Restaurant restaurant) throws JSONException {
        JSONObject parameters = new JSONObject();
        // When Settings returns null, org.json's put removes the key, so the parameter is left out
        // rather than sent as null.
        parameters.put("gateway", Settings.getGooglePayGateway(restaurant));
        parameters.put("gatewayMerchantId", Settings.getGooglePayMerchant(restaurant));

        JSONObject tokenizationSpecification = new JSONObject();
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.put("parameters", parameters);
        return tokenizationSpecification;
    }
}
