/*
 * Shows the text passed in the message extra under the card-info title. Up closes the screen.
 */
package ru.quarorel.dpsorder;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the bonus programme text.
 */
@EActivity(R.layout.activity_bonus_card_info)
public class ActivityBonusCardInfo extends BaseDPSOrderActivity {

    /**
     * Set by the caller and copied into info_text unchanged once the views are bound; a missing
     * extra leaves it null.
     */
    @Extra
    String message;

    @ViewById
    TextView info_text;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.menu_card_info);
        info_text.setText(message);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
