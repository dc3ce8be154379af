package ru.quarorel.dpsorder;

import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.BasketAdapter;
import ru.quarorel.dpsorder.model.BasketModel;

/**
 * The basket: one row per basket line (BasketAdapter), "clear basket" in the options menu, and
 * "continue" on to the delivery form.
 */
@EActivity(R.layout.activity_basket)
@OptionsMenu(R.menu.basket)
public class ActivityBasket extends BaseDPSOrderActivity {

    @ViewById
    ListView basket_list;

    @ViewById
    TextView basket_empty;

    @ViewById
    Button basket_continue;

    BasketAdapter adapter;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.menu_basket);
        adapter = new BasketAdapter(this);
        basket_list.setEmptyView(basket_empty);
        basket_list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The basket may have changed on the product screen.
        notifyChanged();
    }

    /** Refreshes the rows; the adapter then reprices the basket and updates the buttons. */
    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        BasketModel.getInstance().removeProductFully(BasketModel.getInstance().getProducts().get(position));
        notifyChanged();
    }

    public void showButtonContinue(boolean show) {
        basket_continue.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The menu is prepared again; onPrepareOptionsMenu shows "clear basket" only for a non-empty basket. */
    public void checkClearBasketIconNecessity() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.clear_basket).setVisible(!BasketModel.getInstance().getProducts().isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @OptionsItem(R.id.clear_basket)
    void clearBasket() {
        BasketModel.getInstance().clearBasket();
        notifyChanged();
    }

    @Click(R.id.basket_continue)
    void onContinue() {
        ActivityDelivery_.intent(this).start();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
