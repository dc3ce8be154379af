package ru.quarorel.dpsorder;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Issues the loyalty card through ActivityNoCard's own registration: the request model
 * ActivityNoCard stored, the job polled every 3 s and, after the "card registered" dialog,
 * RESULT_OK (which closes ActivityNoCard) and the card screen.
 */
@EActivity(R.layout.activity_bonus_card)
public class ActivityBonusCard extends ActivityNoCard {

    @Extra
    boolean promo;

    @Extra
    boolean callByGuestCard;

    @Extra
    boolean onRegistration;

    /** Runs as ActivityNoCard's @AfterViews, in place of its setup: this screen has no name views. */
    @Override
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.bonus_card_title);
    }

    @Click(R.id.register_card)
    void onRegisterClick() {
        registerCard(null);
    }
}
