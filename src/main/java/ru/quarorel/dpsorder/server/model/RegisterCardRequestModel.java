/*
 * Request body for loyalty card registration: the constructor sets the required name, phone and
 * email, an optional promo code can be added later, and all of them serialize under snake_case
 * keys.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Loyalty card registration request, kept in Settings until the registration job ends.
 */
public class RegisterCardRequestModel {
    @SerializedName("first_name")
    private String firstName;
    private String phone;
    private String email;
    @SerializedName("promo_code")
    private String promocode;

    public RegisterCardRequestModel(String firstName, String phone, String email) {
        this.firstName = firstName;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Passing null leaves the promo code unset.
     */
    public void setPromocode(@Nullable String promocode) {
        this.promocode = promocode;
    }
}
