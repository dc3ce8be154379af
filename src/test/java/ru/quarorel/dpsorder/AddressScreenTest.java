/*
 * Exercises the address form reached from the delivery form: required-field checks, city and
 * street pickers, saving to the stub server, reuse of an address already saved, and retry after a
 * connection failure. Each test opens the delivery form, then the address screen from it. Results
 * go back up the chain through returnResult, and the server is checked afterwards through
 * server.addresses.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.utils.Settings;

/** The address screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressScreenTest extends OrderFlowSupport {

    @Test
    public void newAddressIsSavedOnTheServerAndComesBackByName() {
        // openDeliveryForm and the other helpers come from OrderFlowSupport; their arguments are
        // passed through unchanged here.
        ActivityDelivery_ delivery = openDeliveryForm(103, 1);
        ActivityAdressee_ address = openAddressScreen(delivery);
        address.enter_house_name.setText("48");
        address.findViewById(R.id.save_address).performClick();
        // Saving with only the house filled must mark the street as required, show a toast and
        // keep the form open.
        assertEquals("Обязательное поле", address.enter_street.getError().toString());
        assertEquals("Заполните обязательные поля", ShadowToast.getTextOfLatestToast());
        assertFalse(address.isFinishing());

        address.enter_city.performClick();
        ActivityCity_ city = next(address, ActivityCity_.class);
        // Position 1 of the city list with id 2 is picked; the later check of city 2 on the saved
        // address follows from this choice.
        city.city_list.performItemClick(null, 1, 2);
        returnResult(city, address);
        assertEquals("Санкт-Петербург", address.enter_city.getText().toString());
        address.enter_street.performClick();
        StreetsActivity_ streets = next(address, StreetsActivity_.class);
        // The street list fills in asynchronously, so the test waits until it has entries before
        // filtering.
        idleUntil("the streets", () -> streets.street_list.getCount() > 0);
        streets.street_search.setText("невск");
        // The search text "невск" must narrow the list to exactly one street.
        assertEquals(1, streets.street_list.getCount());
        streets.street_list.performItemClick(null, 0, 0);
        returnResult(streets, address);
        address.findViewById(R.id.save_address).performClick();
        // The form finishes only once the save is done, so waiting for isFinishing is the way to
        // wait for the request.
        idleUntil("the address saved", address::isFinishing);
        returnResult(address, delivery);

        List<JsonObject> saved = server.addresses(Settings.getApiKey());
        assertEquals(1, saved.size());
        assertEquals("Невский проспект", saved.get(0).get("street").getAsString());
        assertEquals(2, saved.get(0).get("city").getAsInt());
        // The delivery form's spinner shows the new address as the street followed by ", д." and
        // the house number.
        assertEquals("Невский проспект, д.48", delivery.address_spinner.getSelectedItem());
    }

    @Test
    public void houseIsRequiredAndNothingIsSavedWithoutKeyOrTwice() {
        ActivityDelivery_ delivery = openDeliveryForm(103, 1);
        // One address is saved up front, and the api key in use is kept so it can be restored
        // later.
        addAddress(delivery, "Арбат", "5");
        String key = Settings.getApiKey();

        ActivityAdressee_ address = openAddressScreen(delivery);
        // The street differs from the saved "Арбат" only in case and a trailing space, which
        // matters for the match checked below.
        address.enter_street.setText("арбат ");
        address.findViewById(R.id.save_address).performClick();
        assertEquals("Обязательное поле", address.enter_house_name.getError().toString());

        address.enter_house_name.setText("5");
        // With no api key the save must send nothing; draining the main looper and checking the
        // form is still open shows that.
        Settings.setApiKey(null);
        address.findViewById(R.id.save_address).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(address.isFinishing());

        // The same place again: the saved address comes back, nothing is sent.
        Settings.setApiKey(key);
        // With the key back, the same street and house return the id already stored on the server,
        // and the server still holds one address.
        address.findViewById(R.id.save_address).performClick();
        idleUntil("the address returned", address::isFinishing);
        assertEquals(server.addresses(key).get(0).get("id").getAsInt(),
                shadowOf(address).getResultIntent().getIntExtra(ActivityAdressee.EXTRA_ADDRESS_ID, 0));
        assertEquals(1, server.addresses(key).size());
    }

    @Test
    public void failedSaveShowsTheErrorAndRetrySaves() {
        ActivityDelivery_ delivery = openDeliveryForm(103, 1);
        // A stored geolocation pre-fills the street and house fields when the form opens.
        Settings.setGeoLocation(new Gson().fromJson("{city: 'Москва', street: 'Тверская улица', building: '12'}", GeoLocationModel.class));
        ActivityAdressee_ address = openAddressScreen(delivery);
        assertEquals("Тверская улица", address.enter_street.getText().toString());
        assertEquals("12", address.enter_house_name.getText().toString());

        // serverGone makes the next request fail, so saving must bring up the no-connection
        // dialog.
        serverGone();
        address.findViewById(R.id.save_address).performClick();
        Dialog error = awaitDialog("Нет подключения к интернету. Проверьте соединение.");
        // The host is pointed back at the stub server before retry is pressed, so the repeated
        // request succeeds.
        System.setProperty("dpsorder.host", server.baseUrl());
        press(error, AlertDialog.BUTTON_POSITIVE); // "Повторить"
        idleUntil("the address saved", address::isFinishing);
        assertEquals(1, server.addresses(Settings.getApiKey()).size());
        // The result carries the address text in EXTRA_ADDRESS, built from the pre-filled street
        // and house.
        assertEquals("Тверская улица, д.12", shadowOf(address).getResultIntent().getStringExtra(ActivityAdressee.EXTRA_ADDRESS));
    }
}
