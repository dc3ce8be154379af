/*
 * Carries a bound card's binding id and masked number between Android components through
 * Parcelable: writeToParcel writes the two strings, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package ru.quarorel.dpsorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bound bank card: bindingId goes into the order, maskedPan ("5555 55** **** 4444") is shown.
 */
public class CreditCard implements Parcelable {

    private final String bindingId;
    private final String maskedPan;

    public CreditCard(String bindingId, String maskedPan) {
        this.bindingId = bindingId;
        this.maskedPan = maskedPan;
    }

    /**
     * Reads in the order writeToParcel writes, so changing one order without the other swaps the
     * binding id and the masked number.
     */
    protected CreditCard(Parcel in) {
        bindingId = in.readString();
        maskedPan = in.readString();
    }

    public String getBindingId() {
        return bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bindingId);
        dest.writeString(maskedPan);
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
