package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * Entry of the bind-only builds. The card request carries no card number (the request model has
 * none), so binding issues the card the way ActivityBonusCard does, without a promo code.
 */
@EActivity(R.layout.activity_bonus_card)
public class ActivityBonusBinding extends ActivityBonusCard {
}
