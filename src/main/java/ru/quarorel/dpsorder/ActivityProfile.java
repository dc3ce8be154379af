package ru.quarorel.dpsorder;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * The account's names, phone and e-mail.
 */
@EActivity(R.layout.activity_profile)
public class ActivityProfile extends BaseDPSOrderActivity {

    @ViewById
    TextView profile_name, profile_phone, profile_email;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.profile_title);
        Account account = Settings.getAccount();
        if (account == null) {
            return;
        }
        profile_name.setText(fullName(account));
        profile_phone.setText(getString(R.string.profile_phone, account.phone == null ? "" : account.phone));
        profile_email.setText(getString(R.string.profile_email, account.email == null ? "" : account.email));
    }

    static String fullName(Account account) {
        return ((account.first_name == null ? "" : account.first_name) + " "
                + (account.last_name == null ? "" : account.last_name)).trim();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
