package ru.quarorel.dpsorder;

import android.content.Intent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

import ru.quarorel.dpsorder.model.CreditCard;

/**
 * Card picker of the checkout. The app keeps no bound cards, so the choice is a new card: no
 * binding id, and the bank form asks for the card. Returns RESULT_OK with the CreditCard under
 * "credit_card".
 */
@EActivity(R.layout.activity_credit_card)
public class ActivityCreditCard extends BaseDPSOrderActivity {

    @AfterViews
    void initActivity() {
        setTitle(R.string.credit_card_title);
    }

    @Click(R.id.new_card)
    void onNewCardClick() {
        setResult(RESULT_OK, new Intent().putExtra("credit_card", new CreditCard("", getString(R.string.credit_card_new))));
        finish();
    }
}
