package ru.quarorel.dpsorder;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The account's loyalty card: owner, number and balance.
 */
@EActivity(R.layout.activity_my_card)
public class ActivityMyCard extends BaseDPSOrderActivity {

    @ViewById
    TextView card_owner, card_number, card_balance;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.my_card_title);
        Account account = Settings.getAccount();
        if (account == null) {
            return;
        }
        card_owner.setText(ActivityProfile.fullName(account));
        card_number.setText(getString(R.string.my_card_number, account.card_number == null ? "" : account.card_number));
        // The balance comes in hundredths, like the card account's (150000 = 1500).
        card_balance.setText(getString(R.string.my_card_balance,
                Utils.doubleToFormattedString(account.balance == null ? 0.0 : account.balance / 100.0)));
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
