/*
 * Collects everything the checkout needs and hands it on as ActivityCheck_ extras. initActivity
 * fills the restaurant spinner from the saved restaurants and the address spinner from Realm. It
 * keeps addressIds index-aligned with the address rows, and that alignment lets a spinner position
 * find its address. A new address comes back from ActivityAdressee through onNewAddress, and a
 * time comes back from DialogDateTime through onTimeChoose. onContinueClick validates the form,
 * then takes one of two paths: pickup goes straight to openCheck, while delivery builds an Order,
 * checks it in the background and resumes in onCheckDelivery on the UI thread. checkedAddressId
 * and checkedCityId carry the checked address across that gap.
 */
package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.quarorel.dpsorder.dialogs.DialogDateTime_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Delivery form: pickup (with the restaurant) or delivery (with a saved or a new address), the
 * time, name, phone, comment, cutlery and code word. Continue checks a delivery address with the
 * server, which also gives the delivery price and the restaurant serving it, and opens the
 * checkout.
 */
@EActivity(R.layout.activity_delivery)
public class ActivityDelivery extends BaseDPSOrderActivity {

    /**
     * Request code for ActivityAdressee; onNewAddress receives only results with this code.
     */
    private static final int REQUEST_ADDRESS = 1;
    /**
     * Day, month and year, then 24-hour hours and minutes.
     */
    private static final String TIME_PATTERN = "dd.MM.yyyy HH:mm";

    @ViewById
    RadioButton delivery_radio, pickup_radio;
    @ViewById
    View restaurant_layout, address_layout;
    @ViewById
    Spinner restaurant_spinner, address_spinner;
    @ViewById
    Button time_button;
    @ViewById
    EditText name_edit, phone_edit, comment_edit, cutlery_edit, code_word_edit;

    /**
     * Read once at setup, in the same order as the restaurant spinner rows, so a spinner position
     * indexes it directly.
     */
    private List<Restaurant> restaurants;
    // Parallel to the address spinner's rows.
    private final List<Integer> addressIds = new ArrayList<>();
    /**
     * Kept so onNewAddress can append a row after setup; every row added here must go with an id
     * added to addressIds at the same index.
     */
    private ArrayAdapter<String> addressAdapter;
    /**
     * The checkout shows this text and sends it as the order's pickup_time. "" means as soon as
     * possible.
     */
    private String time = "";
    // The address being checked with the server, read when the answer arrives.
    private Integer checkedAddressId;
    /**
     * City sent with the delivery check; openCheck passes it on together with checkedAddressId.
     */
    private Integer checkedCityId;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each restaurant row reads "name, address", or just the name when the address is empty.
        restaurants = RequestManager.getInstance().getSavedRestaurants();
        List<String> restaurantNames = new ArrayList<>();
        for (Restaurant restaurant : restaurants) {
            restaurantNames.add(TextUtils.isEmpty(restaurant.address) ? restaurant.name : restaurant.name + ", " + restaurant.address);
        }
        restaurant_spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, restaurantNames));

        // Filled before setAdapter, so the first address is selected at once.
        List<String> addressNames = new ArrayList<>();
        // Each id goes in at the same index as its row text, which sets up the addressIds
        // alignment.
        for (ServerAddress address : RealmManager.getInstance().getAddresses()) {
            addressIds.add(address.getId());
            addressNames.add(addressName(address));
        }
        addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, addressNames);
        address_spinner.setAdapter(addressAdapter);

        // Prefilled with the values onContinueClick saved last time.
        name_edit.setText(Settings.getName());
        phone_edit.setText(Settings.getPhone());

        // Without delivery only pickup can be chosen.
        delivery_radio.setEnabled(Settings.isDeliveryAvailable());
        if (!Settings.isDeliveryAvailable()) {
            pickup_radio.setChecked(true);
        }
        // Called once here for the starting radio state; later changes arrive through the
        // @CheckedChange binding.
        showType();
    }

    /**
     * Bound to pickup_radio only: a checked pickup shows the restaurant layout, anything else
     * shows the address layout.
     */
    @CheckedChange(R.id.pickup_radio)
    void showType() {
        boolean pickup = pickup_radio.isChecked();
        restaurant_layout.setVisibility(pickup ? View.VISIBLE : View.GONE);
        address_layout.setVisibility(pickup ? View.GONE : View.VISIBLE);
    }

    @Click(R.id.new_address)
    void onNewAddressClick() {
        ActivityAdressee_.intent(this).startForResult(REQUEST_ADDRESS);
    }

    @OnActivityResult(REQUEST_ADDRESS)
    void onNewAddress(int resultCode, @OnActivityResult.Extra(ActivityAdressee.EXTRA_ADDRESS_ID) Integer id,
                      @OnActivityResult.Extra(ActivityAdressee.EXTRA_ADDRESS) String name) {
        // A cancelled or id-less result changes nothing.
        if (resultCode != RESULT_OK || id == null) {
            return;
        }
        // A duplicate comes back with the id of the saved address, which is then just selected.
        if (!addressIds.contains(id)) {
            addressIds.add(id);
            addressAdapter.add(name);
        }
        // The index comes from addressIds, which stays in step with the adapter rows, so the
        // spinner lands on the returned address.
        address_spinner.setSelection(addressIds.indexOf(id));
    }

    @Click(R.id.time_button)
    void onTimeClick() {
        // The chosen time comes back through onTimeChoose.
        DialogDateTime_ dialog = new DialogDateTime_();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Called by DialogDateTime; null means as soon as possible.
     */
    public void onTimeChoose(@Nullable DateTime dateTime) {
        // A null choice stores "" and the button shows the as-soon text; a chosen DateTime is
        // printed with TIME_PATTERN, and that same string is both stored and shown.
        time = dateTime == null ? "" : DateTimeFormat.forPattern(TIME_PATTERN).print(dateTime);
        time_button.setText(dateTime == null ? getString(R.string.date_time_as_soon) : time);
    }

    @Click(R.id.continue_button)
    void onContinueClick() {
        // The checks run in order: pickup needs a restaurant, delivery needs a selected address,
        // then name and phone are checked. The first failure stops the method.
        boolean pickup = pickup_radio.isChecked();
        int addressPosition = address_spinner.getSelectedItemPosition();
        if (pickup && restaurants.isEmpty()) {
            Toast.makeText(this, R.string.delivery_no_restaurant, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!pickup && addressPosition < 0) {
            Toast.makeText(this, R.string.delivery_choose_address, Toast.LENGTH_SHORT).show();
            return;
        }
        // Because of the short-circuit ||, an empty name stops here before the phone is looked at,
        // so only the name field gets the error mark.
        if (isEmpty(name_edit) || isEmpty(phone_edit)) {
            return;
        }
        // Saved before the server check, so the name and phone persist even when delivery is
        // refused.
        Settings.setName(text(name_edit));
        Settings.setPhone(text(phone_edit));

        if (pickup) {
            // The list is known non-empty here; Math.max turns a -1 position (nothing selected)
            // into the first restaurant.
            openCheck(true, null, Settings.getCityId(), "", restaurants.get(Math.max(0, restaurant_spinner.getSelectedItemPosition())));
            return;
        }

        // The position is a valid index into addressIds because of the alignment kept with the
        // spinner rows.
        ServerAddress address = RealmManager.getInstance().getAddress(addressIds.get(addressPosition));
        // Stored in fields because the server's answer is handled later, in onCheckDelivery.
        checkedAddressId = address.getId();
        // An address without its own city uses the city from Settings.
        checkedCityId = address.getCity() != null ? address.getCity() : Settings.getCityId();

        Order order = new Order();
        order.is_delivery = 1;
        order.street = address.getStreet();
        order.house_number = address.getHouse();
        order.apartment = address.getApartment();
        order.corpus = address.getCorpus();
        order.city = checkedCityId;
        order.basket = BasketModel.getInstance().getJsonOrder();
        // onCheckDelivery hides this progress on every branch.
        Utils.showProgress(this);
        checkDelivery(order);
    }

    @Background
    void checkDelivery(Order order) {
        // A null response is treated as a network failure in onCheckDelivery.
        onCheckDelivery(RequestManager.getInstance().canOrderCheck(order));
    }

    @UiThread
    void onCheckDelivery(@Nullable CanOrderResponse response) {
        Utils.hideProgress();
        if (response == null) {
            // The negative button retries by running onContinueClick again, which rereads and
            // revalidates the form. Any other button only closes the dialog.
            Utils.showNetworkErrorRetry(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    onContinueClick();
                }
            });
        } else if (!response.success) {
            // A refusal without a server message gets the default no-delivery text.
            if (TextUtils.isEmpty(response.message)) {
                Utils.showNoDeliveryDefault(this);
            } else {
                Utils.showNoDeliveryByServer(this, response.message);
            }
        } else {
            Restaurant restaurant = null;
            // The loop does not break, so the last restaurant whose id matches the server's wins.
            // With no match, or no restaurant id in the response, the checkout receives null.
            for (Restaurant candidate : restaurants) {
                if (response.getRestaurant() != null && candidate.id == response.getRestaurant()) {
                    restaurant = candidate;
                }
            }
            // Uses the address and city stored before the request, not the current spinner state.
            openCheck(false, checkedAddressId, checkedCityId, deliveryPrice(response), restaurant);
        }
    }

    /** The server's delivery price, or "" (free) once the basket reaches the free-delivery sum. */
    private String deliveryPrice(CanOrderResponse response) {
        // With a free-delivery sum of 1000, a basket of 1200 gives "" and a basket of 800 gives
        // the server price. A sum of 0 or less always gives the server price.
        double freeFrom = response.getFreeDeliveryPrice();
        return freeFrom > 0 && BasketModel.getInstance().getTotal() >= freeFrom ? "" : response.getDeliveryPrice();
    }

    private void openCheck(boolean pickup, @Nullable Integer addressId, @Nullable Integer cityId,
                           String deliveryPrice, @Nullable Restaurant restaurant) {
        // An empty cutlery field is sent as 0; any other text is parsed as an integer.
        String cutlery = text(cutlery_edit);
        // The time goes out twice, through timeExtra and under the plain "time" key, and both
        // carry the same string.
        ActivityCheck_.intent(this)
                .carryBoolExtra(pickup)
                .addressExtra(addressId)
                .cityExtra(cityId)
                .deliveryExtra(deliveryPrice)
                .googlePayRestaurant(restaurant)
                .timeExtra(time)
                .extra("time", time)
                .nameExtra(text(name_edit))
                .phoneExtra(text(phone_edit))
                .commentsExtra(text(comment_edit))
                .cutleryExtra(cutlery.isEmpty() ? 0 : Integer.parseInt(cutlery))
                .secretExtra(text(code_word_edit))
                .start();
    }

    /**
     * The text is trimmed first, so a field holding only spaces counts as empty. The field gets an
     * error mark and a toast is shown.
     */
    private boolean isEmpty(EditText field) {
        if (!text(field).isEmpty()) {
            return false;
        }
        field.setError(getString(R.string.hint_necessary));
        Utils.showRequiredFieldsToast(this);
        return true;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private static String addressName(ServerAddress address) {
        // A saved name wins. Otherwise the parts are joined and empty ones skipped: street
        // "Lenina", house "5", no corpus and apartment "12" give "Lenina, д.5, кв.12".
        if (!TextUtils.isEmpty(address.getName())) {
            return address.getName();
        }
        return address.getStreet()
                + (address.getHouse().isEmpty() ? "" : ", д." + address.getHouse())
                + (address.getCorpus().isEmpty() ? "" : ", корп." + address.getCorpus())
                + (address.getApartment().isEmpty() ? "" : ", кв." + address.getApartment());
    }

    /** After the order is sent the checkout empties the basket: this form is then done too. */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs when the form first appears, so an already empty basket closes it at
        // once.
        if (BasketModel.getInstance().getProducts().isEmpty()) {
            finish();
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up closes the form; entered values other than name and phone are not kept.
        finish();
    }
}
