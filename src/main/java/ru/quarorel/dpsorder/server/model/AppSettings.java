/*
 * Holds the server-supplied feature flags, payment options, display texts and bonus-program
 * numbers that the app reads through getters. Gson fills the fields from JSON keys: annotated
 * fields use the key in @SerializedName, and the upper-case fields with no annotation use their
 * own field name as the key. Boolean keys missing from the JSON leave their fields false, except
 * the two fields initialised to true. The only computed value is the bonus ratio from
 * maxPartFromAssumeByBonus; every other method returns a field unchanged.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class AppSettings {

  @SerializedName("SHOULD_SHOW_MENU_PDF")
  private boolean shouldShowMenuPdf;

  @SerializedName("AGE_LIMIT_TEXT")
  private String ageLimitText;

  @SerializedName("IS_AGE_LIMIT")
  private boolean isAgeLimit;

  @SerializedName("CREATE_ORDER_POPUP_TEXT")
  private String createOrderPopupText;

  @SerializedName("PAYMENT_TYPE_APPLE_PAY_LABEL")
  private String paymentApplePayLabel;

  @SerializedName("PAYMENT_CARD_COURIER_LABEL")
  private String paymentCardCourierLabel;

  @SerializedName("LABEL_WAITER_CODE")
  private String labelWaiterCode;

  /**
   * The JSON key says ANDROID_PAY, but the value lands in the Google Pay field that
   * getPaymentGooglePayLabel returns; the flag at PAYMENT_ANDROID_PAY is mapped the same way.
   */
  @SerializedName("PAYMENT_TYPE_ANDROID_PAY_LABEL")
  private String paymentGooglePayLabel;

  @SerializedName("WAITER_CODE")
  private boolean waiterCode;

  @SerializedName("BINDING_EXIST_CARD")
  private boolean bindingExistCard;

  @SerializedName("PAYMENT_CASH_LABEL")
  private String paymentCashLabel;

  @SerializedName("PAYMENT_ANDROID_PAY")
  private boolean paymentGooglePay;

  @SerializedName("PAYMENT_SAMSUNG_PAY")
  private boolean paymentSamsungPay;

  @SerializedName("PAYMENT_CARD")
  private boolean paymentCard;

  @SerializedName("PAYMENT_CARD_COURIER")
  private boolean paymentCardCourier;

  @SerializedName("PAYMENT_BONUS_LABEL")
  private String paymentBonusLabel;

  @SerializedName("PAYMENT_APPLE_PAY")
  private boolean paymentApplePay;

  @SerializedName("PAYMENT_ON_ACCOUNT")
  private boolean paymentOnAccount;

  @SerializedName("DELIVERY")
  private boolean delivery;

  /**
   * The JSON key CALL_OPERATOR fills the field named operator, which isOperator returns.
   */
  @SerializedName("CALL_OPERATOR")
  private boolean operator;

  /**
   * IS_ZONES maps to geoZone, so isGeoZone reports this key.
   */
  @SerializedName("IS_ZONES")
  private boolean geoZone;

  @SerializedName("PAYMENT_CASH")
  private boolean paymentCash;

  @SerializedName("PAYMENT_BONUS")
  private boolean paymentBonus;

  /**
   * PAYMENT_SYSTEM_TYPE and PAYMENT_ANDROID_MERCHANT_ID feed the fields read by
   * getPaymentMainGateway and getPaymentMainMerchantId.
   */
  @SerializedName("PAYMENT_SYSTEM_TYPE")
  private String paymentMainGateway;

  @SerializedName("PAYMENT_ANDROID_MERCHANT_ID")
  private String paymentMainMerchantId;

  @SerializedName("PAYMENT_TYPE_CARD_LABEL")
  private String paymentCardLabel;

  @SerializedName("PAYMENT_TYPE_ON_ACCOUNT_LABEL")
  private String paymentOnAccountLabel;

  @SerializedName("PAYMENT_TYPE_SAMSUNG_PAY_LABEL")
  private String paymentSamsungPayLabel;

  @SerializedName("PIZZA_CHECK")
  private boolean pizzaCheck;

  @SerializedName("BOOKING_TABLE")
  private boolean bookingTable;

  @SerializedName("FIXED_PAYMENT_BONUSES")
  private boolean fixedPaymentBonuses;

  @SerializedName("CHECK_CODEWORD")
  private boolean checkCodeword;

  @SerializedName("CALCULATE_BONUS_ON_SERVER")
  private boolean calculateBonusOnServer;

  @SerializedName("BONUS_PROGRAM_TEXT")
  private String bonusProgramText;

  /**
   * The class has an implicit no-arg constructor, so Gson runs this initialiser, and a response
   * without IS_APARTMENT_REQUIRED leaves this true rather than false.
   */
  @SerializedName("IS_APARTMENT_REQUIRED")
  private boolean isApartmentRequired = true;

  private boolean TELE2SMS_CONFIRM;

  /**
   * These fields are also matched by their literal upper-case names. A missing key leaves an int
   * at 0, a boolean at false and a String at null.
   */
  private boolean IS_BONUS_CARD_FIELD;
  private boolean ACTION_HIDE_WITH_DONE_CONDITION;
  private String BONUS_TITLE_FOR_REFERAL;
  private String BONUS_TEXT_FOR_REFERAL;
  private String BONUS_REFERAL_DESCRIPTION;
  private int BONUS_FOR_REFER;
  private int BONUS_FOR_REFERAL;

  private int BONUS_RUBLE_POINTS;
  private int BONUS_MAX_PAYMENT;

  /**
   * Defaults to true for the same reason as isApartmentRequired, so only an explicit false from
   * the server turns it off.
   */
  @SerializedName("PAYMENT_IS_CARD_INFO")
  private boolean paymentIsCardInfo = true;

  public String getBonusProgramText() {
    return bonusProgramText;
  }

  public boolean isBonusCardField() {
    return IS_BONUS_CARD_FIELD;
  }

  public boolean isActionHideWithDoneCondition() {
    return ACTION_HIDE_WITH_DONE_CONDITION;
  }

  public String getBonusTitleForReferal() {
    return BONUS_TITLE_FOR_REFERAL;
  }

  public String getBonusTextForReferal() {
    return BONUS_TEXT_FOR_REFERAL;
  }

  public String getBonusReferalDescription() {
    return BONUS_REFERAL_DESCRIPTION;
  }

  public int getBonusForRefer() {
    return BONUS_FOR_REFER;
  }

  public int getBonusForReferal() {
    return BONUS_FOR_REFERAL;
  }

  public int getBonusRublePoints() {
    return BONUS_RUBLE_POINTS;
  }

  public int getBonusMaxPayment() {
    return BONUS_MAX_PAYMENT;
  }

  /**
   * Divides BONUS_MAX_PAYMENT by BONUS_RUBLE_POINTS in double arithmetic so the fraction is kept.
   * For example, 500 and 100 give 5.0, and 50 and 100 give 0.5. If BONUS_RUBLE_POINTS is 0, the
   * result is Infinity, or NaN when both are 0.
   */
  public double maxPartFromAssumeByBonus() {
    return BONUS_MAX_PAYMENT * 1.0 / BONUS_RUBLE_POINTS;
  }

  public boolean isSmsRegistrationAvailable() {
    return TELE2SMS_CONFIRM;
  }

  public boolean isWaiterCode() {
    return waiterCode;
  }

  public boolean isGeoZone() {
    return geoZone;
  }

  /**
   * Null when the LABEL_WAITER_CODE key is absent from the response.
   */
  @Nullable
  public String getLabelWaiterCode() {
    return labelWaiterCode;
  }

  public boolean isPaymentCash() {
    return paymentCash;
  }

  public boolean isPaymentCard() {
    return paymentCard;
  }

  public boolean isPaymentCardCourier() {
    return paymentCardCourier;
  }

  public boolean isPaymentBonus() {
    return paymentBonus;
  }

  public boolean isPaymentApplePay() {
    return paymentApplePay;
  }

  public boolean isPaymentGooglePay() {
    return paymentGooglePay;
  }

  public boolean isPaymentSamsungPay() {
    return paymentSamsungPay;
  }

  public String getPaymentMainGateway() {
    return paymentMainGateway;
  }

  public String getPaymentMainMerchantId() {
    return paymentMainMerchantId;
  }

  public boolean isPaymentOnAccount() {
    return paymentOnAccount;
  }

  public boolean isDelivery() {
    return delivery;
  }

  public boolean isOperator() {
    return operator;
  }

  public String getPaymentCashLabel() {
    return paymentCashLabel;
  }

  public String getPaymentCardLabel() {
    return paymentCardLabel;
  }

  public String getPaymentCardCourierLabel() {
    return paymentCardCourierLabel;
  }

  public String getPaymentBonusLabel() {
    return paymentBonusLabel;
  }

  public String getPaymentApplePayLabel() {
    return paymentApplePayLabel;
  }

  public String getPaymentGooglePayLabel() {
    return paymentGooglePayLabel;
  }

  public String getPaymentSamsungPayLabel() {
    return paymentSamsungPayLabel;
  }

  public String getPaymentOnAccountLabel() {
    return paymentOnAccountLabel;
  }

  public boolean isPizzaCheck() {
    return pizzaCheck;
  }

  public boolean isBookingTable() {
    return bookingTable;
  }

  public boolean isFixedPaymentBonuses() {
    return fixedPaymentBonuses;
  }

  public boolean isCheckCodeword() {
    return checkCodeword;
  }

  public boolean isCalculateBonusOnServer() {
    return calculateBonusOnServer;
  }

  public boolean isBindingExistCard() {
    return bindingExistCard;
  }

  public boolean shouldShowMenuPdf() {
    return shouldShowMenuPdf;
  }

  public String getAgeLimitText() {
    return ageLimitText;
  }

  public boolean isAgeLimit() {
    return isAgeLimit;
  }

  public String getCreateOrderPopupText() {
    return createOrderPopupText;
  }

  public boolean isApartmentRequired() {
    return isApartmentRequired;
  }

  public boolean isPaymentIsCardInfo() {
    return paymentIsCardInfo;
  }
}
