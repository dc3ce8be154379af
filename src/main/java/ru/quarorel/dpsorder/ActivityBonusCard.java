package ru.quarorel.dpsorder;

import android.view.View;
import android.widget.EditText;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Issues the loyalty card, with a promo code when promo is set, through ActivityNoCard's own
 * registration: the request model ActivityNoCard stored, the job polled every 3 s and, after the
 * "card registered" dialog, RESULT_OK (which closes ActivityNoCard) and the card screen.
 */
@EActivity(R.layout.activity_bonus_card)
public class ActivityBonusCard extends ActivityNoCard {

    @Extra
    boolean promo;

    @Extra
    boolean callByGuestCard;

    @Extra
    boolean onRegistration;

    @ViewById
    EditText promo_code;

    /** Runs as ActivityNoCard's @AfterViews, in place of its setup: this screen has no name views. */
    @Override
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.bonus_card_title);
        promo_code.setVisibility(promo ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.register_card)
    void onRegisterClick() {
        String promoCode = promo_code.getText().toString().trim();
        registerCard(promo && !promoCode.isEmpty() ? promoCode : null);
    }
}
