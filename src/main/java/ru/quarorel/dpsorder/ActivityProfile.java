package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

import ru.quarorel.dpsorder.server.model.Account;

/**
 * The card screen with the account's phone and e-mail in place of the card.
 */
@EActivity(R.layout.activity_my_card)
public class ActivityProfile extends ActivityMyCard {

    @Override
    void initActivity() {
        super.initActivity();
        setTitle(R.string.profile_title);
    }

    @Override
    void showLines(Account account) {
        account_line1.setText(getString(R.string.profile_phone, account.phone == null ? "" : account.phone));
        account_line2.setText(getString(R.string.profile_email, account.email == null ? "" : account.email));
    }
}
