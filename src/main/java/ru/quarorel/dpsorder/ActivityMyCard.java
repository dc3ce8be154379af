/*
 * Fills the card screen from the stored account once the views are bound: the name line first,
 * then showLines for the two lower lines, which ActivityProfile overrides to show phone and e-mail
 * instead. Without a stored account only the title and up arrow are set. The up arrow closes the
 * screen.
 */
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
    TextView account_name, account_line1, account_line2;

    @AfterViews
    void initActivity() {
        // The theme may give no action bar, so the up arrow is set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.my_card_title);
        Account account = Settings.getAccount();
        // With no account the text views keep whatever the layout gives them.
        if (account == null) {
            return;
        }
        // A missing first or last name becomes empty, and trim drops the space left between the
        // two, so a lone first name shows without a trailing blank.
        account_name.setText(((account.first_name == null ? "" : account.first_name) + " "
                + (account.last_name == null ? "" : account.last_name)).trim());
        showLines(account);
    }

    /** The card number and the balance, which comes in hundredths like the card account's (150000 = 1500). */
    void showLines(Account account) {
        account_line1.setText(getString(R.string.my_card_number, account.card_number == null ? "" : account.card_number));
        // A null balance shows as 0 instead of failing on unboxing.
        account_line2.setText(getString(R.string.my_card_balance,
                Utils.doubleToFormattedString(account.balance == null ? 0.0 : account.balance / 100.0)));
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
