/*
 * Renders the order summary screen before checkout and submits the order. Basket lines, delivery
 * cost, address, discounts and bonus-payment controls are built from the basket singleton, Realm
 * lookups and intent extras, and the user picks a payment method. Pressing next is debounced, may
 * ask about an operator callback, then builds an Order in onGetTime. Delivery orders pass a
 * background availability check while pickup orders go on directly; Google Pay orders open the
 * payment sheet and are sent with its token from onActivityResult, and accepted card orders open a
 * payment form. Each Background/UiThread pair runs network work off the main thread and hands
 * results to UI handlers that share state through fields such as currentPaymentMethod,
 * cardAccount, currentOrder and currentOrderResponse.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductIngredientModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.model.CreditCard;
import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CalculateBonusesResponse;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.BonusPaymentFilter;
import ru.quarorel.dpsorder.utils.GooglePayUtils;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

/**
 * Activity generated by AndroidAnnotations: the framework injects the views, extras and string
 * resource below, calls initActivity once the layout exists, and moves the Background-annotated
 * methods off the UI thread and the UiThread-annotated ones back onto it.
 */
@SuppressLint({"Registered", "NonConstantResourceId"})
@EActivity(R.layout.order_check)
public class ActivityCheck extends BaseDPSOrderActivity {
    // Bank error codes compared with bankErrorMessage.code in onSendOrder. Only the first two take
    // part in that check, and when one matches, the bank's own message is shown instead of the
    // generic server message.
    private static final String SBERBANK_CODE_USER_ERROR = "5";
    private static final String SBERBANK_CODE_SYSTEM_ERROR = "7";
    private static final String SBERBANK_CODE_DEV_ERROR = "10";

    // Values of OrderResponse.reason that onSendOrder maps to localized texts. Any other non-empty
    // reason is shown to the user verbatim.
    private final static String ONLY_PICKUP_ITEM = "ONLY_PICKUP_ITEM";
    private final static String PAYMENT_NOT_POSSIBLE = "PAYMENT_NOT_POSSIBLE";

    // Request codes that onActivityResult uses to tell apart the saved-card picker, the card
    // payment form and the Google Pay sheet started by AutoResolveHelper.
    private final static int REQUEST_CODE_CREDIT_CARD = 1;
    private final static int REQUEST_CODE_CARD_PAYMENT = 5;
    private final static int LOAD_PAYMENT_DATA_REQUEST_CODE = 1719;
    @ViewById
    TextView client_name, rest_from, discount, phone_number, assume, bonus_assume, tools, commentery_text, assume_price_unit, to_time, type_delivery, price_in_sume;
    @ViewById
    TextView to_adressee;
    @ViewById
    LinearLayout item_insert, rest_from_la, comment_layout, payment_type, to_time_layout, to_time_layout_divider, bonus_payment_layout;
    @ViewById
    FrameLayout discount_layout;
    @ViewById(R.id.pickup_discount_layout)
    FrameLayout pickupDiscountLayout;
    @ViewById
    Button pay_btn;
    @ViewById
    CheckBox no_call_button;
    @ViewById
    EditText bonus_payment_body;
    @ViewById(R.id.all_bonus_payment_checkbox)
    CheckBox allBonusPaymentCheckbox;
    @ViewById(R.id.all_bonus_payment_layout)
    LinearLayout allBonusPaymentLayout;
    @ViewById(R.id.all_bonus_payment_title)
    TextView allBonusPaymentTitle;
    @ViewById
    View operator_la, content_frame;
    @ViewById
    FrameLayout bonus_discount_layout;
    @ViewById
    LinearLayout bonus_layout;
    @ViewById
    TextView bonus_discount;
    @ViewById
    TextView select_card_body;
    @ViewById
    LinearLayout select_card_layout;
    @ViewById
    TextView cooking_variant;
    @ViewById
    TextView bonus_payment_title;
    @ViewById(R.id.pickup_discount)
    TextView pickupDiscount;
    // Prefix of the "pay with all bonuses" title. onGetCardAccount uses its length as the start of
    // the coloured span, so only the appended amount is coloured.
    @StringRes(R.string.payment_by_all_bonuses_checkbox_title_prefix)
    String paymentByAllBonusesCheckboxTitlePrefix;
    @ViewById(R.id.payment_hint_layout)
    LinearLayout paymentHintLayout;
    @ViewById(R.id.hint_text)
    TextView hintText;
    @ViewById(R.id.hint_image)
    ImageView hintImage;
    @ViewById(R.id.tools_layout)
    View toolsLayout;
    // Number of cutlery sets; it is shown in the tools field and copied into the order.
    @Extra
    int cutleryExtra;
    // True for pickup and false for delivery. It selects the pickup-restaurant or address display,
    // skips the server delivery check in onGetTime, and is passed to every pickup-promotion
    // availability test.
    @Extra
    boolean carryBoolExtra;
    @Extra
    Integer cityExtra;
    // Delivery cost as text. It is displayed as its own basket line, passed to BasketModel total
    // methods, and parsed as a double for purchase analytics, where empty counts as 0.0.
    @Extra
    String deliveryExtra;
    // Requested time copied into pickup_time. When it is empty, onGetTime first checks the
    // ordering hours with Utils.canOrder before building the order.
    @Extra
    String timeExtra;
    @Extra
    String secretExtra;
    @Extra
    String nameExtra;
    @Extra
    String phoneExtra;
    @Extra
    String commentsExtra;
    // Realm key of the delivery address, read by initActivity for display and again by onGetTime
    // for the order fields.
    @Extra
    Integer addressExtra;
    // Pickup restaurant. It supplies the pickup address text and rest_name, decides Google Pay
    // availability through Settings, and provides the gateway and merchant for the payment
    // request.
    @Extra
    Restaurant googlePayRestaurant;
    // Answer from the operator-callback dialog in next(): 1 for yes, 0 for no, -1 when no answer
    // was given this session. With -1, onGetTime falls back to the saved operator setting.
    int current_callback = -1;
    // Card chosen in the saved-card picker. Its binding id, when non-empty, goes into
    // payment_binding_id.
    private CreditCard currentCreditCard = null;
    // Building, entrance and floor lines built in initActivity. onGetTime appends them to the
    // user's comment because the order only has street, house, apartment and corpus fields.
    String address_to_comment;
    // Loyalty account set only by onGetCardAccount. While it is null or unsuccessful,
    // handlePaymentType leaves the bonus inputs alone and getBonusMaximumForPayment returns null.
    @Nullable
    CardAccount cardAccount;
    // Largest share of the basket total that may be paid with bonuses, read from settings in
    // onGetCardAccount. The default 1.0 allows the whole total.
    private double reductionFactor = 1.0; //  коэффициент уменьшения выплаты

    private PaymentMethodsModel cashPaymentType;
    private PaymentMethodsModel cardPaymentType;
    private PaymentMethodsModel linkPaymentType;
    private PaymentMethodsModel cardCourierPaymentType;
    private PaymentMethodsModel bonusPaymentType;
    private PaymentMethodsModel googlePayPaymentType;

    // Payment method currently selected. It is read when switching views, when labelling the pay
    // button, when choosing the order flow in onGetTime and onSendOrder, and when deciding whether
    // cash change applies.
    PaymentMethodsModel currentPaymentMethod;

    // Timestamp of the last accepted next() press in milliseconds. Because it starts at 0, the
    // first press always passes the 3000 ms debounce.
    private long nextClickedTime = 0;
    private int nextClickedDelay = 3000;
    // Google Pay client created in initActivity; it is used for the readiness check in pay_btn and
    // for loading payment data in handleGooglePay.
    private PaymentsClient mPaymentsClient;
    // Order waiting for the next step. It is set before the delivery check or before Google Pay so
    // that onCheckOrder and the Google Pay result in onActivityResult can send it later.
    Order currentOrder;
    // Last successful server response. Its order_id is needed after the card payment form returns,
    // and for the payment status query when a payment is cancelled.
    OrderResponse currentOrderResponse;

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.CHECK_ORDER_PAGE);
    }

    // Runs once after view injection and fills the whole summary. Payment labels are built first
    // because setDefaultPaymentMethod and the bonus handlers read the payment model fields. Bonus
    // data then loads asynchronously, basket and delivery lines are inflated into item_insert, the
    // address or pickup restaurant is shown, and discounts are displayed last.
    @AfterViews
    void initActivity() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The cutlery row is hidden in store builds and whenever the TOOLS_COUNT build flag is
        // off.
        toolsLayout.setVisibility(BuildConfig.IS_STORE || !BuildConfig.TOOLS_COUNT ? View.GONE : View.VISIBLE);

        // The Wallet client is fixed to the production environment, so the readiness checks and
        // payment sheets here go to live Google Pay.
        mPaymentsClient = Wallet.getPaymentsClient(this, new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());

        // Shows the total before discounts. If deliveryExtra is non-empty, the same value is set
        // again after the delivery line is added.
        double assumePrice = BasketModel.getInstance().getTotalWithoutDiscount(deliveryExtra);
        price_in_sume.setText(Utils.doubleToFormattedString(assumePrice));
        List<BasketProductModel> items = BasketModel.getInstance().getProducts();

        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

        initPaymentsMethodLabels(appSettings);

        if (appSettings != null) {
            operator_la.setVisibility(appSettings.isOperator() ? View.VISIBLE : View.GONE);
        } else operator_la.setVisibility(View.GONE);


        // Bonus setup takes one of three paths. If bonuses are calculated on the server, the
        // server returns the allowed points for this basket. Otherwise the card account is loaded,
        // and the manual input is hidden while the fixed-payment mode waits for onGetCardAccount
        // to show the all-bonus checkbox. When bonus payment is disabled, both inputs are hidden.
        if (Settings.isBonusPaymentAvailable()) {
            if (appSettings != null && appSettings.isCalculateBonusOnServer()) {
                calculateBonusesOnServer(); // получить список возможных скидок в расчете от стоимости корзины
            } else {
                getCardAccount();
                if (appSettings != null && appSettings.isFixedPaymentBonuses()) {
                    bonus_payment_layout.setVisibility(View.GONE);
                } else {
                    bonus_payment_layout.setVisibility(View.VISIBLE);
                    allBonusPaymentLayout.setVisibility(View.GONE);
                }
            }
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
            allBonusPaymentLayout.setVisibility(View.GONE);
        }

        // Installs the input filter before any bonus response arrives. onGetCardAccount installs a
        // fresh filter again in its manual-input branch.
        bonus_payment_body.setFilters(new InputFilter[]{new BonusPaymentFilter()});

        paymentHintLayout.setVisibility(View.GONE);

        // Counts the available payment methods, and the selector row is shown only when there is a
        // choice. For example, cash plus card gives 2 and the row is visible, while cash alone
        // gives 1 and the row is hidden.
        int countMethod = 0;
        if (Settings.isCashPaymentAvailable()) countMethod++;
        if (Settings.isCardPaymentAvailable()) countMethod++;
        if (Settings.isCardCourierPaymentAvailable()) countMethod++;
        if (Settings.isBonusPaymentAvailable()) countMethod++;
        if (Settings.isGooglePayPaymentAvailable(googlePayRestaurant)) countMethod++;
        if (Settings.isLinkPaymentAvailable()) countMethod++;
        payment_type.setVisibility(countMethod > 1 ? View.VISIBLE : View.GONE);
        // Picks the first available method in priority order and applies its view state. It
        // depends on the payment models created by initPaymentsMethodLabels above.
        setDefaultPaymentMethod();

        getInfoMessage();

        // The checkbox starts from the saved operator preference. Any change clears the "do not
        // ask" flag, so the next press of next() shows the callback question again.
        no_call_button.setChecked(Settings.getOperator());
        no_call_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Settings.setDoNotAsk(false);
            }
        });

        // Checking the box applies the maximum bonus payment to the summary. Unchecking passes an
        // empty string, which makes handleBonusDiscount hide the bonus block.
        allBonusPaymentCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    handleBonusDiscount(Utils.doubleToFormattedString(getBonusMaximumForPayment()));
                } else {
                    handleBonusDiscount("");
                }
            }
        });

        // The time rows are hidden when no "time" extra was passed. Otherwise that time is shown.
        if (TextUtils.isEmpty(getIntent().getStringExtra("time"))) {
            to_time_layout.setVisibility(View.GONE);
            to_time_layout_divider.setVisibility(View.GONE);
        } else {
            to_time.setText(getIntent().getStringExtra("time"));
        }


        // Inflates one row per basket product. Names, ingredients, cooking options and
        // descriptions come from Realm by id, and each lookup is skipped when Realm returns null.
        for (BasketProductModel basketItem : items) {
            View item = LayoutInflater.from(ActivityCheck.this).inflate(R.layout.assume_item, null, false);
            TextView name = item.findViewById(R.id.name_item_check);
            TextView cooking = item.findViewById(R.id.cooking_variant);
            TextView price = item.findViewById(R.id.price_item_check);
            final TextView description = item.findViewById(R.id.description);
            LinearLayout ingredients_holder = item.findViewById(R.id.ingredients_holder);

            // Lists the product's extra ingredients that Realm still knows. Each price is shown as
            // the product count with the ingredient price, using the count_price_format string.
            if (!Utils.isEmpty(basketItem.getIngredientsIds())) {
                for (BasketProductIngredientModel ingredient : basketItem.getIngredientsIds()) {
                    MenuItemIngredient ingredientFromDB = RealmManager.getInstance().getMenuItemIngredient(ingredient.getId());
                    if (ingredientFromDB != null) {
                        View ingredient_view = LayoutInflater.from(ActivityCheck.this).inflate(R.layout.ingredient_check_item, null, false);
                        TextView name_ingredient = ingredient_view.findViewById(R.id.name_item_check);
                        TextView price_ingredient = ingredient_view.findViewById(R.id.price_item_check);
                        name_ingredient.setText(getString(R.string.name_ingredient_check, ingredientFromDB.getName()));
                        Double ingredientPrice = ingredient.getPrice();
                        if (ingredientPrice != null) {
                            price_ingredient.setText(getString(R.string.count_price_format, basketItem.getCount(), Utils.doubleToFormattedString(ingredientPrice)));
                        }
                        ingredients_holder.addView(ingredient_view);
                    }
                }
            }

            // The bracketed subtitle shows the cooking option when the product has one, otherwise
            // the combo modifiers text, and is hidden when the product has neither.
            if (basketItem.getCookingOptionId() != null) {
                MenuItemCookingOption cookingOption = RealmManager.getInstance().getMenuItemCookingOption(basketItem.getCookingOptionId());
                if (cookingOption != null) {
                    cooking.setText(getString(R.string.brackets, cookingOption.getName()));
                }
            } else if (basketItem.getComboGroupModifiers() != null) {
                cooking.setText(getString(R.string.brackets, Utils.getComboModifiersText(basketItem.getComboGroupModifiers())));
            } else {
                cooking.setVisibility(View.GONE);
            }
            MenuCategoryItem menuCategoryItem = RealmManager.getInstance().getMenuItem(basketItem.getMenuItemId());
            if (menuCategoryItem != null) {
                name.setText(menuCategoryItem.getName() + (basketItem.isPromotion() ? (" " + getString(R.string.promotion_tag)) : ""));
            }
            MenuItemOptions menuItemOption = RealmManager.getInstance().getMenuItemOption(basketItem.getMenuItemOptionId());
            if (menuItemOption != null && !TextUtils.isEmpty(menuItemOption.getDescription())) {
                description.setText(menuItemOption.getDescription());
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Combo products show their total with promotions applied, and other products show
            // their plain price. A null price leaves the price field empty.
            Double itemPrice = basketItem.getComboGroupModifiers() != null ? basketItem.getTotalWithPromotions() : basketItem.getPrice();
            if (itemPrice != null) {
                price.setText(getString(R.string.count_price_format, basketItem.getCount(), Utils.doubleToFormattedString(itemPrice)));
            }
            item_insert.addView(item);
        }


        // Adds the delivery cost as an extra line with the raw deliveryExtra text, then recomputes
        // the displayed total including delivery.
        if (!TextUtils.isEmpty(deliveryExtra)) {
            View delItem = LayoutInflater.from(ActivityCheck.this).inflate(R.layout.assume_item, null, false);
            TextView name = delItem.findViewById(R.id.name_item_check);
            TextView cooking = delItem.findViewById(R.id.cooking_variant);
            TextView price = delItem.findViewById(R.id.price_item_check);
            TextView description = delItem.findViewById(R.id.description);

            name.setText(R.string.delivery);
            description.setVisibility(View.GONE);
            cooking.setVisibility(View.GONE);
            price.setText(deliveryExtra);

            item_insert.addView(delItem);
            price_in_sume.setText(Utils.doubleToFormattedString(BasketModel.getInstance().getTotalWithoutDiscount(deliveryExtra)));
        }


        client_name.setText(nameExtra);

        type_delivery.setText(getString(carryBoolExtra ? R.string.self_carry : R.string.delivery));
        phone_number.setText(phoneExtra);
        commentery_text.setText(commentsExtra);

        to_time.setText(getIntent().getStringExtra("time"));
        tools.setText(String.valueOf(cutleryExtra));


        if (TextUtils.isEmpty(commentsExtra)) {
            comment_layout.setVisibility(View.GONE);
        }

        // The delivery address is read from Realm by addressExtra. If it is missing, the method
        // returns early, which also skips the discount display at the end of initActivity.
        if (!carryBoolExtra) {

            try {
                ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);
                if (address == null) {
                    return;
                }

                String city = "";
                if (!TextUtils.isEmpty(Settings.getCityNameByCityId(address.getCity()))) {
                    city = Settings.getCityNameByCityId(address.getCity());
                }
                String street = "";
                if (!TextUtils.isEmpty(address.getStreet())) {
                    street = address.getStreet();
                }
                String home = "";
                if (!TextUtils.isEmpty(address.getHouse())) {
                    home = address.getHouse();
                }
                String corpus = "";
                if (!TextUtils.isEmpty(address.getCorpus())) {
                    corpus = address.getCorpus();
                }
                String flat = "";
                if (!TextUtils.isEmpty(address.getApartment())) {
                    flat = address.getApartment();
                }

                String build = "";
                if (!TextUtils.isEmpty(address.getBuilding())) {
                    build = address.getBuilding();
                }
                String entrance = "";
                if (!TextUtils.isEmpty(address.getEntrance())) {
                    entrance = address.getEntrance();
                }
                String floor = "";
                if (!TextUtils.isEmpty(address.getFloor())) {
                    floor = address.getFloor();
                }
                // Building, entrance and floor are kept apart from the displayed address and later
                // appended to the order comment. For example, building "2" with floor "5" gives
                // "\nстроение 2,\nэтаж 5,".
                address_to_comment = (build.isEmpty() ? "" : "\nстроение " + build + ",") +
                        (entrance.isEmpty() ? "" : "\nподъезд " + entrance + ",") +
                        (floor.isEmpty() ? "" : "\nэтаж " + floor + ",");

                // Only non-empty parts are joined. For example, street "Lenina", house "10" and
                // flat "5" with no city or corpus give "Lenina, дом 10, кв. 5". trim removes the
                // trailing ", " when the flat is absent.
                String addressText =
                        (TextUtils.isEmpty(city) ? "" : city + ", ") +
                                (street.isEmpty() ? "" : street + ", ") +
                                (home.isEmpty() ? "" : "дом " + home + ", ") +
                                (corpus.isEmpty() ? "" : "корпус " + corpus + ", ") +
                                (flat.isEmpty() ? "" : "кв. " + flat)
                        ;

                to_adressee.setText(addressText.trim());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

        } else {
           // For pickup, the addressee field shows the restaurant name when one was passed.
           if (googlePayRestaurant != null && !TextUtils.isEmpty(googlePayRestaurant.name)) to_adressee.setText(googlePayRestaurant.name);
        }

        // The discount block opens when a basket discount exists or, for pickup only, when an
        // available pickup promotion has a fixed or percentage value. Both helpers also set
        // bonus_assume, and the pickup helper runs second, so its discounted total wins.
        boolean discountShow = showDiscount();
        boolean pickupDiscountShow = carryBoolExtra ? showPickupDiscount() : false;
        if (discountShow || pickupDiscountShow) {
            bonus_layout.setVisibility(View.VISIBLE);
            if (discountShow) discount_layout.setVisibility(View.VISIBLE);
            if (pickupDiscountShow) pickupDiscountLayout.setVisibility(View.VISIBLE);
        }
    }

    // Creates one PaymentMethodsModel per method. Each label comes from the cached app settings
    // when present and non-empty, otherwise from the default string resource. The labels later
    // appear in the chooser and on pay_btn.
    private void initPaymentsMethodLabels(AppSettings appSettings) {
        String cashLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentCashLabel()) ? appSettings.getPaymentCashLabel()
                : MainApplication_.getInstance().getString(R.string.by_cash);
        String cardLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentCardLabel()) ? appSettings.getPaymentCardLabel()
                : MainApplication_.getInstance().getString(R.string.by_card);
        String linkLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentOnAccountLabel()) ? appSettings.getPaymentOnAccountLabel()
                : MainApplication_.getInstance().getString(R.string.on_account);
        String cardCourierLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentCardCourierLabel()) ? appSettings.getPaymentCardCourierLabel()
                : MainApplication_.getInstance().getString(R.string.by_card_courier);
        String bonusLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentBonusLabel()) ? appSettings.getPaymentBonusLabel()
                : MainApplication_.getInstance().getString(R.string.by_bonus_stub);
        String googleLabel = appSettings != null && !TextUtils.isEmpty(appSettings.getPaymentGooglePayLabel()) ? appSettings.getPaymentGooglePayLabel()
                : MainApplication_.getInstance().getString(R.string.by_google_pay);

        cashPaymentType = new PaymentMethodsModel(cashLabel, PaymentMethodsModel.METHOD.CASH);
        cardPaymentType = new PaymentMethodsModel(cardLabel, PaymentMethodsModel.METHOD.CARD);
        linkPaymentType = new PaymentMethodsModel(linkLabel, PaymentMethodsModel.METHOD.LINK);
        cardCourierPaymentType = new PaymentMethodsModel(cardCourierLabel, PaymentMethodsModel.METHOD.CARD_COURIER);
        bonusPaymentType = new PaymentMethodsModel(bonusLabel, PaymentMethodsModel.METHOD.BONUS);
        googlePayPaymentType = new PaymentMethodsModel(googleLabel, PaymentMethodsModel.METHOD.GOOGLE_PAY);
    }

    // Priority order is Google Pay, cash, card, card to courier, bonus, then link. The chosen
    // model is applied through handlePaymentType, which needs a non-null selection.
    private void setDefaultPaymentMethod() {
        if (Settings.isGooglePayPaymentAvailable(googlePayRestaurant)) {
            currentPaymentMethod = googlePayPaymentType;
        } else if (Settings.isCashPaymentAvailable()) {
            currentPaymentMethod = cashPaymentType;
        } else if (Settings.isCardPaymentAvailable()) {
            currentPaymentMethod = cardPaymentType;
        } else if (Settings.isCardCourierPaymentAvailable()) {
            currentPaymentMethod = cardCourierPaymentType;
        } else if (Settings.isBonusPaymentAvailable()) {
            currentPaymentMethod = bonusPaymentType;
        } else if (Settings.isLinkPaymentAvailable()) {
            currentPaymentMethod = linkPaymentType;
        }
        handlePaymentType(currentPaymentMethod.getMethod());
    }

    // Fetches the info message off the UI thread and passes it to onGetInfoMessage.
    @Background
    void getInfoMessage() {
        onGetInfoMessage(RequestManager.getInstance().getInfoMessage());
    }

    // Shows the server message only for types 1 and 3; every other type, or a null message, is
    // ignored on this screen.
    @UiThread
    void onGetInfoMessage(InfoMessage infoMessage) {
        if (infoMessage != null && (infoMessage.getType() == 1 || infoMessage.getType() == 3)) {
            Utils.showInfoMessage(this, infoMessage.getText());
        }
    }

    // Tapping the whole operator row toggles the checkbox, which also fires its change listener.
    @Click
    void operator_la() {
        no_call_button.toggle();
    }

    @Click(R.id.all_bonus_payment_layout)
    void toggleAllBonusPayment() {
        allBonusPaymentCheckbox.toggle();
    }

    // Opens the saved-card picker. The chosen card comes back in onActivityResult under
    // REQUEST_CODE_CREDIT_CARD.
    @Click(R.id.select_card_body)
    void selectCardBody() {
        ActivityCreditCard_
                .intent(this)
                .startForResult(REQUEST_CODE_CREDIT_CARD);
    }

    // Applies the view state for a payment method: the hint, card selection, cash-change row and
    // bonus inputs. It then refreshes the bonus summary, tracks the choice and relabels pay_btn.
    // Only cash shows the change field directly; handleBonusDiscount may later hide it again when
    // nothing remains to pay.
    private void handlePaymentType(@NonNull PaymentMethodsModel.METHOD type) {
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        switch (type) {
            case CASH:
                paymentHintLayout.setVisibility(View.GONE);
                select_card_layout.setVisibility(View.GONE);
                rest_from_la.setVisibility(View.VISIBLE);
                // Bonus inputs are shown only after a successful card account has loaded.
                // Fixed-payment settings with a computable maximum show the all-bonus checkbox;
                // every other case shows the manual amount field.
                if (Settings.isBonusPaymentAvailable() && cardAccount != null && cardAccount.success) {
                    if (appSettings != null && appSettings.isFixedPaymentBonuses() && getBonusMaximumForPayment() != null) {
                        allBonusPaymentLayout.setVisibility(View.VISIBLE);
                        bonus_payment_layout.setVisibility(View.GONE);
                    } else {
                        bonus_payment_layout.setVisibility(View.VISIBLE);
                        allBonusPaymentLayout.setVisibility(View.GONE);
                    }
                }
                // Re-runs the bonus summary with the text already entered, so switching methods
                // recalculates the remainder and, for cash, whether change is needed.
                handleBonusDiscount(bonus_payment_body.getText().toString());

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_CASH);
                break;
            case CARD:
                // The card hint is shown only when settings ask for it. Card binding is offered
                // only when the BIND_CREDIT_CARD build flag is set.
                paymentHintLayout.setVisibility((appSettings != null && appSettings.isPaymentIsCardInfo()) ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.visa_mastercard);
                hintImage.setVisibility(View.VISIBLE);

                select_card_layout.setVisibility(BuildConfig.BIND_CREDIT_CARD ? View.VISIBLE : View.GONE);
                rest_from_la.setVisibility(View.GONE);
                if (Settings.isBonusPaymentAvailable() && cardAccount != null && cardAccount.success) {
                    if (appSettings != null && appSettings.isFixedPaymentBonuses() && getBonusMaximumForPayment() != null) {
                        allBonusPaymentLayout.setVisibility(View.VISIBLE);
                        bonus_payment_layout.setVisibility(View.GONE);
                    } else {
                        bonus_payment_layout.setVisibility(View.VISIBLE);
                        allBonusPaymentLayout.setVisibility(View.GONE);
                    }
                }
                handleBonusDiscount(bonus_payment_body.getText().toString());

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_CARD);
                break;
            case LINK:
                // Link payment reuses the same hint area with the link help text and no card
                // image.
                paymentHintLayout.setVisibility((appSettings != null && appSettings.isPaymentIsCardInfo()) ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.payment_link_help);
                hintImage.setVisibility(View.GONE);

                select_card_layout.setVisibility(View.GONE);
                rest_from_la.setVisibility(View.GONE);
                if (Settings.isBonusPaymentAvailable() && cardAccount != null && cardAccount.success) {
                    if (appSettings != null && appSettings.isFixedPaymentBonuses() && getBonusMaximumForPayment() != null) {
                        allBonusPaymentLayout.setVisibility(View.VISIBLE);
                        bonus_payment_layout.setVisibility(View.GONE);
                    } else {
                        bonus_payment_layout.setVisibility(View.VISIBLE);
                        allBonusPaymentLayout.setVisibility(View.GONE);
                    }
                }
                handleBonusDiscount(bonus_payment_body.getText().toString());

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_LINK);
                break;
            case CARD_COURIER:
                paymentHintLayout.setVisibility(View.GONE);
                select_card_layout.setVisibility(View.GONE);
                rest_from_la.setVisibility(View.GONE);
                if (Settings.isBonusPaymentAvailable() && cardAccount != null && cardAccount.success) {
                    if (appSettings != null && appSettings.isFixedPaymentBonuses() && getBonusMaximumForPayment() != null) {
                        allBonusPaymentLayout.setVisibility(View.VISIBLE);
                        bonus_payment_layout.setVisibility(View.GONE);
                    } else {
                        bonus_payment_layout.setVisibility(View.VISIBLE);
                        allBonusPaymentLayout.setVisibility(View.GONE);
                    }
                }
                handleBonusDiscount(bonus_payment_body.getText().toString());

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_CARD_TO_COURIER);
                break;
            case GOOGLE_PAY:
                paymentHintLayout.setVisibility(View.GONE);
                select_card_layout.setVisibility(View.GONE);
                rest_from_la.setVisibility(View.GONE);
                if (Settings.isBonusPaymentAvailable() && cardAccount != null && cardAccount.success) {
                    if (appSettings != null && appSettings.isFixedPaymentBonuses() && getBonusMaximumForPayment() != null) {
                        allBonusPaymentLayout.setVisibility(View.VISIBLE);
                        bonus_payment_layout.setVisibility(View.GONE);
                    } else {
                        bonus_payment_layout.setVisibility(View.VISIBLE);
                        allBonusPaymentLayout.setVisibility(View.GONE);
                    }
                }
                handleBonusDiscount(bonus_payment_body.getText().toString());

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_GOOGLE_PAY);
                break;
            // Paying fully with bonuses hides both bonus inputs. Clearing the field has to come
            // before handleDiscountForMaxBonusPayment: if a text watcher is attached, the clear
            // calls handleBonusDiscount with "" and hides the summary, which the maximum summary
            // then shows again.
            case BONUS:
                paymentHintLayout.setVisibility(View.GONE);
                select_card_layout.setVisibility(View.GONE);
                rest_from_la.setVisibility(View.GONE);
                bonus_payment_layout.setVisibility(View.GONE);
                allBonusPaymentLayout.setVisibility(View.GONE);
                bonus_payment_body.getText().clear();
                handleDiscountForMaxBonusPayment();

                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.PAYMENT_BY_BONUS);
                break;
        }

        // The pay button always shows the selected method's label, including a bonus label that
        // carries the balance set in pay_btn.
        pay_btn.setText(currentPaymentMethod.getText());
    }

    // Opens a chooser listing the available payment methods. When Google Pay may be offered, the
    // dialog is shown only from the readiness callback, so the chooser appears exactly once,
    // whether or not the readiness check succeeds.
    @Click
    void pay_btn() {
        try {
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.PAY_METHOD_CLICK);
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(ActivityCheck.this);
            builderSingle.setTitle(null);

            final ArrayAdapter<PaymentMethodsModel> arrayAdapter = new ArrayAdapter<PaymentMethodsModel>(
                    ActivityCheck.this,
                    android.R.layout.simple_list_item_1);

            // Asks Google Play services whether the device can pay with Google Pay, with a
            // progress indicator while waiting. When ready, Google Pay is inserted at index 0, so
            // it comes first even though the other methods are added before the callback runs. An
            // ApiException only leaves it out of the list.
            if (Settings.isGooglePayPaymentAvailable(googlePayRestaurant)) {
                Utils.showProgress(ActivityCheck.this);
                IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(GooglePayUtils.getIsReadyToPayRequest().toString());
                Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
                task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        try {
                            Boolean result = task.getResult(ApiException.class);
                            if (result != null && result) {
                                arrayAdapter.insert(googlePayPaymentType,0); // GooglePay на первом месте
                            }
                        } catch (ApiException exception) {
                        }
                        Utils.hideProgress();
                        builderSingle.create().show();
                    }
                });
            }

            // The remaining methods are listed in this fixed order. Bonus payment is added
            // separately because it depends on the balance.
            if (Settings.isCashPaymentAvailable()) arrayAdapter.add(cashPaymentType);
            if (Settings.isCardPaymentAvailable()) arrayAdapter.add(cardPaymentType);
            if (Settings.isLinkPaymentAvailable()) arrayAdapter.add(linkPaymentType);
            if (Settings.isCardCourierPaymentAvailable()) arrayAdapter.add(cardCourierPaymentType);

            try {
                AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
                // The bonus option appears only when settings allow 100 and the balance in
                // hundredths, divided by 100, exceeds the basket total. For example, a balance of
                // 60000 gives 600.0, which beats a total of 550, so the option is offered with 600
                // in its label.
                if (Settings.isBonusPaymentAvailable() && appSettings != null
                        && appSettings.getBonusMaxPayment() == 100 && cardAccount != null && cardAccount.balance != null
                        && cardAccount.balance.intValue() / 100.0 > getBasketTotal()) {
                    bonusPaymentType.setText(getString(R.string.by_bonus, Utils.doubleToFormattedString(cardAccount.balance.intValue() / 100.0)));
                    arrayAdapter.add(bonusPaymentType);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            builderSingle.setNegativeButton(android.R.string.cancel, null);

            // Picking an entry stores it, applies its view state and clears the change-from field,
            // because a previously entered amount only makes sense for cash.
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        currentPaymentMethod = arrayAdapter.getItem(which);
                        if (currentPaymentMethod != null) {
                            handlePaymentType(currentPaymentMethod.getMethod());
                            rest_from.setText("");
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // Without Google Pay there is no asynchronous check, so the dialog is shown right
            // away.
            if (!Settings.isGooglePayPaymentAvailable(googlePayRestaurant)) builderSingle.create().show();

        } catch (Exception ex) {
            trackError(ex.getLocalizedMessage());
        }
    }

    // Starts order submission. Presses are debounced, then either the order flow begins at once or
    // a dialog first asks whether an operator should call back. Every path ends in getServerTime
    // with the progress indicator showing.
    @Click
    void next() {
        // Presses within 3000 ms of the last accepted one are ignored. For example, presses at
        // 10000 and 12000 ms keep only the first; one at 13001 ms passes.
        if (System.currentTimeMillis() - nextClickedTime <= nextClickedDelay) return;
        nextClickedTime = System.currentTimeMillis();

        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);

        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

        // The question is skipped when the user chose "do not ask" earlier, or when the settings
        // have the operator option turned off.
        if (Settings.getDoNotAsk() || (appSettings != null && !appSettings.isOperator())) {
            Utils.showProgress(this);
            getServerTime();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            View view = LayoutInflater.from(this).inflate(R.layout.alert_operator, null, false);
            final CheckBox checkBox = view.findViewById(R.id.check_box);
            view.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });
            builder.setView(view);
            builder.setCancelable(false);
            // Both answers record the callback choice for this order. With the checkbox ticked,
            // the answer is saved as the default and the dialog stops appearing.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 1;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(true);
                    }
                    Utils.showProgress(ActivityCheck.this);
                    getServerTime();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 0;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(false);
                    }
                    Utils.showProgress(ActivityCheck.this);
                    getServerTime();
                }
            });
            builder.create().show();

        }
    }


    // Takes the current device time as a Joda DateTime and passes it to onGetTime on the UI
    // thread.
    @Background
    void getServerTime() {
        onGetTime(DateTime.now());
    }

    // Builds the Order from the screen state and extras, then routes it. A non-empty timeExtra
    // builds it right away; otherwise Utils.canOrder must first allow ordering now, or a dialog
    // shows the allowed hours from Settings. Pickup goes to Google Pay or straight to sendOrder,
    // and delivery goes to checkOrder.
    @UiThread
    void onGetTime(DateTime dateTime) {
        if (dateTime != null) {
            if (!timeExtra.isEmpty()) {
                Order order = new Order();
                order.payment_type = currentPaymentMethod.getMethod();
                order.basket = BasketModel.getInstance().getJsonOrder();
                // The first "+7" is removed from the phone. For example, "+79001234567" becomes
                // "9001234567".
                order.phone = phoneExtra.replaceFirst("\\+7", "");
                if (rest_from_la.getVisibility() == View.VISIBLE) { //Если выбрана оплата наличными
                    order.change_from = rest_from.getText().toString();
                } else {
                    order.change_from = "";
                }

                // Points are in hundredths and are assigned up to three times, the last applicable
                // one winning. Full bonus payment uses total times bonusMaxPayment, for example
                // 550 × 100 = 55000 with the value pay_btn requires. A visible manual field
                // overrides it: "150.5" gives 15050. A checked all-bonus box overrides both with
                // the maximum × 100.
                if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                    order.points = (int) (getBasketTotal() * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                }

                if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                    order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                }
                if (allBonusPaymentLayout.getVisibility() == View.VISIBLE) {
                    final Double bonusMaximumForPayment = getBonusMaximumForPayment();
                    if (allBonusPaymentCheckbox.isChecked() && bonusMaximumForPayment != null) {
                        order.points = (int) (bonusMaximumForPayment * 100);
                    }
                }
                // Delivery fields are filled only when the Realm address exists; otherwise
                // is_delivery keeps the Order default and no street is sent.
                if (!carryBoolExtra) {
                    try {
                        ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);
                        if (address != null) {
                            order.is_delivery = 1;
                            order.pickup_time = timeExtra;
                            order.street = address.getStreet();
                            order.house_number = address.getHouse();
                            order.apartment = address.getApartment();
                            order.corpus = address.getCorpus();

                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    order.pickup_time = timeExtra;
                    order.is_delivery = 0;
                    if (googlePayRestaurant != null)
                        order.rest_name = googlePayRestaurant.name;
                }
                order.city = cityExtra;
                // The user's comment and the extra address lines are joined by a newline and
                // trimmed, so an empty comment leaves only the address lines.
                if (address_to_comment != null) {
                    order.comment = (commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim();
                } else {
                    order.comment = commentery_text.getText().toString().trim();
                }
                order.name = nameExtra;
                order.cutlery = cutleryExtra;
                order.codeword = secretExtra;
                // An answer given in this session's dialog wins over the saved operator
                // preference.
                if (current_callback != -1) {
                    order.is_call_back = current_callback == 1 ? 1 : 0;
                } else {
                    order.is_call_back = Settings.getOperator() ? 1 : 0;
                }
                if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                    order.payment_binding_id = currentCreditCard.getBindingId();
                }
                order.appVersion = getVersion();
                // Copies the basket promotions into a set and adds the pickup discount promotion
                // when it applies to this order type. A set keeps the promotions unique before
                // they are converted for the order.
                Set<BasketPromotionModel> promotions = new HashSet<>(BasketModel.getInstance().getPromotions());
                Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
                if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
                    promotions.add(new BasketPromotionModel(promotion.getId()));
                }
                order.actions = OrderPromotion.buildOrderPromotions(promotions);

                // Pickup skips the server delivery check. currentOrder is stored first because a
                // Google Pay order is only sent later, from onActivityResult, with the token.
                if (carryBoolExtra) {
                    currentOrder = order;
                    if (!handleGooglePay(googlePayRestaurant)) sendOrder(order, null);
                } else {
                    checkOrder(order);
                }
            } else {
                // This branch repeats the build above after the ordering-hours check. Unlike the
                // other branch, an empty codeword becomes "".
                if (Utils.canOrder(null)) {
                    Order order = new Order();
                    order.payment_type = currentPaymentMethod.getMethod();
                    order.cutlery = cutleryExtra;
                    if (!TextUtils.isEmpty(secretExtra)) {
                        order.codeword = secretExtra;
                    } else {
                        order.codeword = "";
                    }
                    order.basket = BasketModel.getInstance().getJsonOrder();
                    order.phone = phoneExtra.replaceFirst("\\+7", "");
                    if (rest_from_la.getVisibility() == View.VISIBLE) { //Если выбрана оплата наличными
                        order.change_from = rest_from.getText().toString();
                    } else {
                        order.change_from = "";
                    }

                    if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                        order.points = (int) (getBasketTotal() * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                    }
                    if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                        order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                    }
                    if (allBonusPaymentLayout.getVisibility() == View.VISIBLE) {
                        final Double bonusMaximumForPayment = getBonusMaximumForPayment();
                        if (allBonusPaymentCheckbox.isChecked() && bonusMaximumForPayment != null) {
                            order.points = (int) (bonusMaximumForPayment * 100);
                        }
                    }
                    if (!carryBoolExtra) {
                        try {
                            ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);
                            if (address != null) {
                                order.is_delivery = 1;
                                order.pickup_time = timeExtra;
                                order.street = address.getStreet();
                                order.house_number = address.getHouse();
                                order.apartment = address.getApartment();
                                order.corpus = address.getCorpus();

                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        order.codeword = secretExtra;
                        order.pickup_time = timeExtra;
                        order.is_delivery = 0;
                        if (googlePayRestaurant != null)
                            order.rest_name = googlePayRestaurant.name;
                    }
                    order.city = cityExtra;
                    if (address_to_comment != null) {
                        order.comment = (commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim();
                    } else {
                        order.comment = commentery_text.getText().toString().trim();
                    }
                    order.name = nameExtra;
                    if (current_callback != -1) {
                        order.is_call_back = current_callback == 1 ? 1 : 0;
                    } else {
                        order.is_call_back = Settings.getOperator() ? 1 : 0;
                    }
                    if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                        order.payment_binding_id = currentCreditCard.getBindingId();
                    }
                    order.appVersion = getVersion();
                    Set<BasketPromotionModel> promotions = new HashSet<>(BasketModel.getInstance().getPromotions());
                    Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
                    if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
                        promotions.add(new BasketPromotionModel(promotion.getId()));
                    }
                    order.actions = OrderPromotion.buildOrderPromotions(promotions);

                    if (carryBoolExtra) {
                        currentOrder = order;
                        if (!handleGooglePay(googlePayRestaurant)) sendOrder(order, null);
                    } else {
                        checkOrder(order);
                    }
                } else {
                    // Ordering is closed at this time: the progress is dismissed and the allowed
                    // window is shown, and no order is built.
                    Utils.hideProgress();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
                    builder.setTitle(null);
                    builder.setMessage(getString(R.string.dialog_order_wrong_time, Settings.getOrderStart(), Settings.getOrderEnd()));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                        }
                    });
                    builder.create().show();
                }
            }
        } else {
            // Reached only when the DateTime is null; it reports the server as unreachable and
            // shows the no-connection dialog.
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
            Utils.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
            builder.setTitle(null);
            builder.setMessage(R.string.no_internet_connection);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                }
            });
            builder.create().show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        }
    }

    // Stores the order for onCheckOrder and asks the server, off the UI thread, whether it can
    // deliver this order.
    @Background
    void checkOrder(Order order) {
        currentOrder = order;
        onCheckOrder(RequestManager.getInstance().canOrderCheck(order));
    }

    // If delivery is possible, Google Pay takes over or the stored order is sent without a token.
    // A refusal shows the server's message or a default no-delivery dialog, and a null response
    // starts the connectivity diagnosis.
    @UiThread
    void onCheckOrder(CanOrderResponse response) {
        Utils.hideProgress();
        if (response != null) {
            if (response.success) {
                if (!handleGooglePay(googlePayRestaurant)) sendOrder(currentOrder, null);
            } else {
                if (TextUtils.isEmpty(response.message)) {
                    Utils.showNoDeliveryDefault(ActivityCheck.this);
                } else {
                    Utils.showNoDeliveryByServer(ActivityCheck.this, response.message);
                }
                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_NO_DELIVERY_DIALOG);
            }
        } else {
            isURLReachable(ActivityCheck.this);
        }
    }

    // Returns true when Google Pay is both available for the restaurant and selected, meaning this
    // method has taken over. It then either reports missing gateway or merchant settings in a
    // dialog, or opens the payment sheet, whose result arrives in onActivityResult under
    // LOAD_PAYMENT_DATA_REQUEST_CODE. On false the caller sends the order itself with a null
    // token.
    private boolean handleGooglePay(@Nullable Restaurant restaurant) {
        if (Settings.isGooglePayPaymentAvailable(googlePayRestaurant) && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.GOOGLE_PAY) {
            // Pickup comes here with the progress still showing; the sheet or the dialog takes over.
            Utils.hideProgress();
            final String gateway = Settings.getGooglePayGateway(restaurant);
            final String merchant = Settings.getGooglePayMerchant(restaurant);
            // A payment request needs both the gateway and the merchant for this restaurant; if
            // either is empty, the generic server error is shown and nothing is charged.
            if (TextUtils.isEmpty(gateway) || TextUtils.isEmpty(merchant)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
                builder.setTitle(null);
                builder.setMessage(R.string.no_server_message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    }
                });
                builder.create().show();
            } else {
                // The amount is the basket total turned into a string, for example 1234.5 becomes
                // "1234.5". AutoResolveHelper shows the sheet and delivers its result to this
                // activity.
                final PaymentDataRequest request = PaymentDataRequest.fromJson(GooglePayUtils.getPaymentDataRequest(String.valueOf(getBasketTotal()), restaurant).toString());
                if (request != null) {
                    AutoResolveHelper.resolveTask(
                            mPaymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE);
                }
            }
            // True is returned even on the configuration error, so the caller never sends an order
            // with Google Pay selected but no token.
            return true;
        }
        return false;
    }

    // Submits the order off the UI thread. The token is null for every method except Google Pay,
    // where it carries the payment token.
    @Background
    void sendOrder(Order order, String token) {
        onSendOrder(RequestManager.getInstance().sendOrder(order, token));
    }

    // Handles the server's answer. On success, Google Pay reports the payment and shows the sent
    // dialog, card payment opens the payment form with the server's orderId and formUrl, and other
    // methods show the sent dialog. A failure explains the reason, and a null response starts the
    // connectivity diagnosis.
    @UiThread
    void onSendOrder(OrderResponse response) {
        Utils.hideProgress();
        if (response != null) {
            if (response.success) {
                // The Google Pay success report is sent only when the response carries data. The
                // dialog is still shown, using order_id parsed as an int.
                if (Settings.isGooglePayPaymentAvailable(googlePayRestaurant) && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.GOOGLE_PAY) {
                    currentOrderResponse = response;
                    if (response.data != null) sendGooglePaySuccess(response.data.orderId);
                    showOrderSentDialog(Integer.parseInt(response.order_id));
                } else if (Settings.isCardPaymentAvailable() && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CARD) {
                    // The response is kept so that onActivityResult can read order_id after the
                    // payment form returns.
                    currentOrderResponse = response;
                    ActivityCardPayment_
                            .intent(this)
                            .paymentOrderId(response.orderId)
                            .formUrl(response.formUrl)
                            .startForResult(REQUEST_CODE_CARD_PAYMENT);
                } else {
                    showOrderSentDialog(Integer.parseInt(response.order_id));
                }
            } else {
                trackEvent(AnalyticsEventCategory.ORDER_FLOW, AnalyticsEvents.ORDER_CANCELED);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
                builder.setTitle(null);
                // Without a reason, a bank message is shown only when the bank code matches one of
                // the two constants; everything else gets the generic server message.
                if (TextUtils.isEmpty(response.reason)) {
                    if (response.bankErrorMessage != null && response.bankErrorMessage.code != null
                            && (response.bankErrorMessage.code.equals(SBERBANK_CODE_USER_ERROR)
                            || response.bankErrorMessage.code.equals(SBERBANK_CODE_SYSTEM_ERROR))) {
                        builder.setMessage(response.bankErrorMessage.message);
                    } else {
                        builder.setMessage(R.string.no_server_message);
                    }
                } else {
                    // The two known reason codes get localized explanations; any other reason
                    // string is shown to the user as received.
                    switch (response.reason) {
                        case ONLY_PICKUP_ITEM:
                            builder.setMessage(getString(R.string.only_pickup_dishes_body));
                            break;
                        case PAYMENT_NOT_POSSIBLE:
                            builder.setMessage(getString(R.string.payment_not_possible_body));
                            break;
                        default:
                            builder.setMessage(response.reason);
                            break;
                    }
                }
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    }
                });
                builder.create().show();
            }
        } else {
            // With no response, isURLReachable works out whether the device is offline or only the
            // server failed.
            isURLReachable(this);
        }
    }

    // Reports the Google Pay payment for the server's order id in the background, without waiting
    // for any result.
    @Background
    void sendGooglePaySuccess(String orderId) {
        RequestManager.getInstance().sendGooglePaySuccess(orderId);
    }

    // Requests the order history in the background; the result is not used on this screen.
    @Background
    void refreshHistory() {
        RequestManager.getInstance().getHistory();
    }

    // Shows the success dialog with the server-configured text or the default confirmation. It
    // cannot be cancelled, so OK is the only way on.
    private void showOrderSentDialog(final int order_id) {
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
        builder.setTitle(null);
        if (appSettings != null && !TextUtils.isEmpty(appSettings.getCreateOrderPopupText())) {
            builder.setMessage(appSettings.getCreateOrderPopupText());
        } else {
            builder.setMessage(R.string.confirm);
        }
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming removes one-time promotions, empties the basket, logs the purchase,
                // reloads the history and closes the screen.
                BasketModel.getInstance().removeOneTimePromotions(BasketModel.getInstance().getPromotions());
                BasketModel.getInstance().clearBasket();
                sendPurchaseToGA();
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                refreshHistory();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        // Any exception from show is caught and printed, so the tracking event is sent only when
        // the dialog actually appeared.
        try {
            alertDialog.show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ORDER_SENT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reports the purchase with the basket total, the delivery cost and secretExtra. A non-numeric
    // delivery string raises an exception that is tracked and logged instead of propagating.
    private void sendPurchaseToGA() {
        try {
            double delivery = TextUtils.isEmpty(deliveryExtra) ? 0.0 : Double.parseDouble(deliveryExtra);
            trackPurchase(getBasketTotal(), delivery, secretExtra);
        } catch (Exception e) {
            trackError(e.getLocalizedMessage());
            Log.d("DPO", "Error parse", e);
        }
    }


    // The delivery item opens the delivery conditions page in a web view; every other item,
    // including the home arrow, acts as back.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.delivery) {
            ActivityWebView_
                    .IntentBuilder_ intentBuilder = ActivityWebView_
                    .intent(this)
                    .name(getString(R.string.side_menu_delivery_conditions));
            // Multibrand builds append the current brand id to the page address; if no brand is
            // stored, the intent starts without a URL.
            if (BuildConfig.MULTIBRAND) {
                Brand brand = Settings.getBrand();
                if (brand != null) {
                    intentBuilder = intentBuilder.url("https://shop.example/delivery/" + brand.id);
                }
            } else {
                intentBuilder = intentBuilder.url("https://shop.example/delivery");
            }
            intentBuilder.start();
        } else {
            onBackPressed();
            return true;
        }

        return true;
    }

    // The delivery-conditions entry of the shared main menu is forced visible on this screen.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.delivery).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Routes activity results by request code. RESULT_OK stores the picked card, finishes a card
    // payment, or sends the order with the Google Pay token. Any other result that carries data
    // shows a cancellation dialog.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The picker returns the card as the "credit_card" parcelable; its masked number is
            // displayed, and its binding id is used when the order is built.
            if (requestCode == REQUEST_CODE_CREDIT_CARD) {
                currentCreditCard = data.getParcelableExtra("credit_card");
                select_card_body.setText(currentCreditCard.getMaskedPan());
            }
            // The form reports a successful payment, so the success dialog uses the order id saved
            // from the server response.
            if (requestCode == REQUEST_CODE_CARD_PAYMENT) {
                trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW, AnalyticsEvents.PAYMENT_OK);
                showOrderSentDialog(Integer.parseInt(currentOrderResponse.order_id));
            }
            // Extracts paymentMethodData.tokenizationData.token from the PaymentData JSON and
            // sends the stored order with it. A JSON error only prints the trace, and no order is
            // sent.
            if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                if (paymentData != null) {
                    String token = paymentData.toJson();
                    try {
                        JSONObject tokenObject = new JSONObject(token);
                        JSONObject paymentMethodData = tokenObject.getJSONObject("paymentMethodData");
                        JSONObject tokenizationData = paymentMethodData.getJSONObject("tokenizationData");
                        token = tokenizationData.getString("token");
                        // Some builds Base64-encode the token's UTF-8 bytes before sending,
                        // controlled by a build flag.
                        if (BuildConfig.ENCODE_GOOGLE_PAY_TOKEN_BASE_64) {
                            token = Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                        }
                        sendOrder(currentOrder, token);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            
            }
        } else {
            // A non-OK result without data shows nothing. With data, the "message" extra is shown
            // when present, otherwise the default cancellation text.
            if (data == null) return;

            trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW, AnalyticsEvents.PAYMENT_CANCELED);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
            builder.setTitle(null);
            String message = data.getStringExtra("message");
            if (TextUtils.isEmpty(message)) {
                builder.setMessage(getString(R.string.payment_canceled_error));
            } else {
                builder.setMessage(message);
            }

            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    // After the user acknowledges, the payment status is requested for the last
                    // server order when there is one.
                    if (currentOrderResponse != null) {
                        RequestManager.getInstance().getPaymentStatus(currentOrderResponse.order_id);
                    }
                    Utils.hideProgress();
                }
            });
            builder.create().show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ORDER_PAYMENT_ERROR_DIALOG);
        }
    }

    // Runs off the UI thread. When the device reports an active connection, it tries a plain HTTP
    // request to an external site with a 3-second connect timeout. An HTTP 200 there means the
    // internet works, so the failure is blamed on the app's server.
    @Background
    void isURLReachable(Context context) {
        boolean servError = false;
        // Check if the device has internet connection
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    // Check if the URL is reachable
                    URL url = new URL("http://www.google.com");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(3000); // 3 seconds
                    urlConnection.connect();

                    // Check the response code
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        servError = true;
                    }
                    urlConnection.disconnect();
                } catch (IOException e) {
                    // Error connecting to the server
                    Logger.w("DPSO", e);
                }
            }
        }
        // true shows the server-error text; false, meaning no connection or no successful external
        // request, shows the no-internet text.
        showErrorDialog(servError);
    }

    // Dismisses the progress and shows the matching message; only the server-error case is tracked
    // as an error.
    @UiThread
    void showErrorDialog(boolean servError) {

        if (servError) {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
        }
        Utils.hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
        builder.setTitle(null);
        builder.setMessage(servError ? R.string.no_server_message : R.string.no_internet_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
    }

    // Loads the card account and the server's allowed points for this basket. The total is sent in
    // hundredths with truncation, for example 1234.56 becomes 123456.
    @Background
    void calculateBonusesOnServer() {
        onCalculateBonusesOnServer(RequestManager.getInstance().getCardInfo(), RequestManager.getInstance().calculateAvailablePoints(BasketModel.getInstance().getJsonOrder(), (int) (getBasketTotal() * 100)));
    }

    // Hides the progress and shows a cancellable dialog with the given message.
    private void showErrorDialog(String message) {
        Utils.hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    // The cardAccount parameter shadows the field; only onGetCardAccount assigns the field. A
    // missing or failed points answer shows an error and hides the manual bonus input. A
    // successful one sets the title and a watcher that caps the typed amount at the allowed
    // points.
    @UiThread
    void onCalculateBonusesOnServer(CardAccount cardAccount, CalculateBonusesResponse bonusesResponse) {
        if (cardAccount != null && cardAccount.success && cardAccount.balance != null) {
            if (bonusesResponse == null) {
                showErrorDialog(getString(R.string.calc_bonuses_on_server_error));
                bonus_payment_layout.setVisibility(View.GONE);
            } else if (!bonusesResponse.isSuccess()) {
                showErrorDialog(bonusesResponse.getReason());
                bonus_payment_layout.setVisibility(View.GONE);
            } else {

                // Server points are in hundredths, for example 25000 becomes 250.0 bonus units.
                final double correctPoints = bonusesResponse.getPoints().intValue() / 100.0;
                setBonusesAvailableTitle(correctPoints);
                // Clamps typed amounts to the allowed points and feeds the result to the summary.
                // Clearing the field hides the summary.
                bonus_payment_body.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!TextUtils.isEmpty(s)) {
                            double bonus = Double.parseDouble(s.toString());
                            double correctBonus = bonus >= correctPoints ? correctPoints : bonus;

                            // setText re-enters this watcher, but on that pass the text equals the
                            // clamped value, so the recursion stops after one nested call. The
                            // keyboard is hidden so the corrected value stays visible.
                            if (bonus != correctBonus) {
                                bonus_payment_body.setText(Utils.doubleToFormattedString(correctBonus));
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.hideSoftInputFromWindow(bonus_payment_body.getWindowToken(), 0);
                                bonus_payment_body.clearFocus();
                            }
                            handleBonusDiscount(Utils.doubleToFormattedString(correctBonus));
                        } else {
                            handleBonusDiscount(s.toString());
                        }
                    }
                });
                // The manual bonus field is shown only after its watcher is attached.
                bonus_payment_layout.setVisibility(View.VISIBLE);
            }
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
        }
    }

    @Background
    void getCardAccount() {
        onGetCardAccount(RequestManager.getInstance().getCardInfo());
    }

    // Stores the account and sets up bonus payment from its balance. Fixed-payment settings show
    // an all-bonus checkbox for the maximum; otherwise a manual field is shown whose watcher caps
    // input by balance and by the total share. A failed or empty account hides both inputs.
    @UiThread
    void onGetCardAccount(final CardAccount cardAccount) {
        this.cardAccount = cardAccount;
        if (cardAccount != null && cardAccount.success && cardAccount.balance != null) {
            AppSettings settings = RequestManager.getInstance().getCachedAppSettings();
            if (settings != null) {
                // Settings set the allowed share of the total. Without cached settings, a request
                // is started but its result is not awaited, so reductionFactor stays at its
                // current value, 1.0 at first.
                reductionFactor = settings.maxPartFromAssumeByBonus();
            } else {
                RequestManager.getInstance().getAppSettings();
            }
            if (settings != null && settings.isFixedPaymentBonuses()) { // экран со скидкой и "оплатить бонусами все"
                Double bonuses = getBonusMaximumForPayment();
                if (bonuses != null) {
                    final String bonusesFormatted = Utils.doubleToFormattedString(bonuses);
                    Spannable spannable = new SpannableString(paymentByAllBonusesCheckboxTitlePrefix + " " + bonusesFormatted);
                    // Colours from the end of the prefix to the end of the text. For example, a
                    // 7-character prefix plus " 300" colours indices 7 to 11, the space and the
                    // amount.
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bonus_payment_title)), paymentByAllBonusesCheckboxTitlePrefix.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    allBonusPaymentTitle.setText(spannable);
                    allBonusPaymentLayout.setVisibility(View.VISIBLE);
                } else {
                    allBonusPaymentLayout.setVisibility(View.GONE);
                }
                bonus_payment_layout.setVisibility(View.GONE);
            } else {
                // The title shows the balance converted from hundredths, for example 30000 becomes
                // 300.
                setBonusesAvailableTitle(cardAccount.balance.intValue() / 100.0);
                bonus_payment_body.setFilters(new InputFilter[]{new BonusPaymentFilter()});
                bonus_payment_body.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!TextUtils.isEmpty(s)) {

                            // The typed amount is capped first by the balance, then by the total
                            // times reductionFactor. For example, balance 300, total 400 and
                            // factor 0.5 turn 350 into 300, then into 200.
                            double bonus = Double.parseDouble(s.toString());
                            double maxAvailable = cardAccount.balance.intValue() / 100.0;
                            double assume = getBasketTotal();

                            double correctBonus = bonus >= maxAvailable ? maxAvailable : bonus;
                            correctBonus = correctBonus >= assume * reductionFactor ? assume * reductionFactor : correctBonus;
                            if (bonus != correctBonus) {
                                bonus_payment_body.setText(Utils.doubleToFormattedString(correctBonus));
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.hideSoftInputFromWindow(bonus_payment_body.getWindowToken(), 0);
                                bonus_payment_body.clearFocus();
                            }

                            handleBonusDiscount(Utils.doubleToFormattedString(correctBonus));
                        } else {
                            handleBonusDiscount(s.toString());
                        }
                    }
                });
                bonus_payment_layout.setVisibility(View.VISIBLE);
                allBonusPaymentLayout.setVisibility(View.GONE);
            }
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
            allBonusPaymentLayout.setVisibility(View.GONE);
        }
    }

    // Returns the smaller of the balance and the total times reductionFactor, or null when no
    // account is loaded. The total includes the pickup discount when that promotion applies,
    // otherwise delivery. For example, balance 300 with total 1000 at 0.5 gives min(300, 500) =
    // 300.
    @Nullable
    private Double getBonusMaximumForPayment() {
        if (cardAccount != null) {
            double balance = cardAccount.balance.intValue() / 100.0;
            Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
            double assume;
            if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
                assume = BasketModel.getInstance().getTotalWithPickupDiscount(promotion);
            } else {
                assume = BasketModel.getInstance().getTotal(deliveryExtra);
            }
            return Math.min(balance, assume * reductionFactor);
        } else {
            return null;
        }
    }

    // Colours the bracketed part of the title, brackets included, which is why the span ends at
    // end + 1. For example, "Bonuses (250)" colours indices 8 to 13; a title without both brackets
    // stays plain.
    private void setBonusesAvailableTitle(double correctPoints) {
        String title = getString(R.string.bonus_payment_title, Utils.doubleToFormattedString(correctPoints));
        Spannable spannable = new SpannableString(title);
        int begin = title.indexOf('(');
        int end = title.indexOf(')');
        if (begin != -1 && end != -1) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bonus_payment_title)), begin, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        bonus_payment_title.setText(spannable);
    }

    // A fixed sum discount takes precedence over a percentage; with neither, false is returned and
    // nothing is written. On success, bonus_assume shows the discounted total: with delivery when
    // deliveryExtra is set, otherwise with the pickup promotion when it applies.
    private boolean showDiscount() {
        Double sumDiscount = BasketModel.getInstance().getSumDiscount();
        if (sumDiscount != null) {
            discount.setText(Utils.doubleToFormattedString(sumDiscount) + getString(R.string.cost_suffix));
        } else {
            Integer percentDiscount = BasketModel.getInstance().getPercentDiscount();
            if (percentDiscount != null) {
                discount.setText(percentDiscount + "%");
            } else {
                return false;
            }
        }
        if (!TextUtils.isEmpty(deliveryExtra)) {
            bonus_assume.setText(Utils.doubleToFormattedString(BasketModel.getInstance().getTotal(deliveryExtra)));
        } else {
            Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
            if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
                bonus_assume.setText(Utils.doubleToFormattedString(BasketModel.getInstance().getTotalWithPickupDiscount(promotion)));
            } else {
                bonus_assume.setText(Utils.doubleToFormattedString(BasketModel.getInstance().getTotal()));
            }
        }
        return true;
    }

    // The shared discount block closes only when the bonus and pickup sub-blocks are hidden too.
    private void hideDiscount() {
        discount_layout.setVisibility(View.GONE);
        if (bonus_discount_layout.getVisibility() == View.GONE && pickupDiscountLayout.getVisibility() == View.GONE) {
            bonus_layout.setVisibility(View.GONE);
        }
    }

    // Shows the pickup promotion's fixed sum or percentage and the total after it, and opens the
    // discount block. It returns false when the promotion is missing, unavailable for this order
    // type, or has neither value.
    private boolean showPickupDiscount() {
        Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
        if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
            if (promotion.getFixSumDiscount() != null) {
                // Both values are truncated to int before formatting, for example 10 becomes "10"
                // plus the currency suffix.
                pickupDiscount.setText(Utils.doubleToFormattedString((double) promotion.getFixSumDiscount().intValue()) + getString(R.string.cost_suffix));
            } else if (promotion.getPercentDiscount() != null) {
                pickupDiscount.setText(Utils.doubleToFormattedString((double) promotion.getPercentDiscount().intValue()) + "%");
            } else {
                return false;
            }
            double assume = BasketModel.getInstance().getTotalWithPickupDiscount(promotion);
            bonus_assume.setText(Utils.doubleToFormattedString(assume));

            bonus_layout.setVisibility(View.VISIBLE);
            pickupDiscountLayout.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    // Hides the pickup discount row; the parent block closes only if the other two rows are hidden
    // as well.
    private void hidePickupDiscount() {
        pickupDiscountLayout.setVisibility(View.GONE);
        if (bonus_discount_layout.getVisibility() == View.GONE && discount_layout.getVisibility() == View.GONE) {
            bonus_layout.setVisibility(View.GONE);
        }
    }

    // Opens the bonus row inside the shared discount block and shows the bonus amount and what
    // remains to pay.
    private void showBonusAssume(String discount, String assume) {
        bonus_layout.setVisibility(View.VISIBLE);
        bonus_discount_layout.setVisibility(View.VISIBLE);
        bonus_discount.setText(discount);
        bonus_assume.setText(assume);
    }

    // Hides the bonus row; the parent block closes only when the basket and pickup discount rows
    // are hidden too.
    private void hideBonusAssume() {
        bonus_discount_layout.setVisibility(View.GONE);
        if (discount_layout.getVisibility() == View.GONE && pickupDiscountLayout.getVisibility() == View.GONE) {
            bonus_layout.setVisibility(View.GONE);
        }
    }

    // Converts the typed bonus amount into money and shows the remainder of the basket total. An
    // empty string hides the bonus row. Unparseable text is caught and leaves the views as they
    // were.
    void handleBonusDiscount(String s) {
        try {
            if (TextUtils.isEmpty(s)) {
                hideBonusAssume();
            } else {
                AppSettings settings = RequestManager.getInstance().getCachedAppSettings();
                double bonus;
                if (settings != null) {
                    // The amount is scaled by the ruble-points setting divided by 100. For
                    // example, "150" with 50 gives 75. Without cached settings, the amount is used
                    // as is and a settings request is started.
                    bonus = Double.parseDouble(s) * settings.getBonusRublePoints() / 100;
                } else {
                    bonus = Double.parseDouble(s);
                    RequestManager.getInstance().getAppSettings();
                }
                double assume = getBasketTotal();
                String rest = Utils.doubleToFormattedString(assume - bonus);
                // The change-from row appears only for cash with something left to pay. For
                // example, total 500 with bonus 500 formats the rest as "0" and hides it.
                if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CASH &&!rest.equals("0")) {
                    rest_from_la.setVisibility(View.VISIBLE);
                }else{
                    rest_from_la.setVisibility(View.GONE);
                }
                showBonusAssume(Utils.doubleToFormattedString(bonus), rest);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    // Shows the bonus part when paying by bonuses: the total times the allowed share, or the whole
    // total while settings are missing. For example, 800 with share 0.5 gives bonus 400 and rest
    // 400, so the change row stays visible.
    private void handleDiscountForMaxBonusPayment() {
        double assume = getBasketTotal();
        double bonus;
        AppSettings settings = RequestManager.getInstance().getCachedAppSettings();
        if (settings != null) {
            bonus = assume * settings.maxPartFromAssumeByBonus();
        } else {
            RequestManager.getInstance().getAppSettings();
            bonus = assume;
        }
        String rest = Utils.doubleToFormattedString(assume - bonus);
        if (rest.equals("0")) {
            rest_from_la.setVisibility(View.GONE);
        }else{
            rest_from_la.setVisibility(View.VISIBLE);
        }
        showBonusAssume(Utils.doubleToFormattedString(bonus), rest);
    }

    // Formats the installed versionName followed by " build " and versionCode for the order; an
    // empty string is returned when the package info cannot be read.
    private String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName + " build " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // The total used for bonuses, analytics and Google Pay. It applies the pickup promotion when
    // available for this order type, otherwise the total with deliveryExtra.
    private double getBasketTotal() {
        Promotion promotion = RealmManager.getInstance().getPickupDiscountPromotion();
        if (promotion != null && Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL, carryBoolExtra)) {
            return BasketModel.getInstance().getTotalWithPickupDiscount(promotion);
        } else {
            return BasketModel.getInstance().getTotal(deliveryExtra);
        }
    }

}
