/*
 * Shows a dialog for setting up one menu item (combo picks, size, cooking option, extra
 * ingredients, quantity) and then adding it to the shared basket. initFragment reads the item from
 * RealmManager and builds either a combo list driven by ComboAdapter or inflated rows for sizes,
 * cooking options and ingredients. Every choice is written straight into a single
 * BasketProductModel, and onCalculate then rewrites the button total and the option price from
 * that model. On the basket button, combo items are checked for minimum picks before the model is
 * handed to BasketModel, and the host activity is told to refresh.
 */
package ru.quarorel.dpsorder.dialogs;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityProductInfo;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.OnComboAdapterChanged;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.ComboAdapter;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCombo;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressLint("NonConstantResourceId")
@EFragment(R.layout.dialog_add_ingredients)
public class DialogAddIngredients extends BaseDPSOrderDialog {

    @ViewById(R.id.combo_list)
    RecyclerView comboList;

    @ViewById
    ListView list;

    @ViewById
    TextView weight_text, parent_name_text, pizzaPrice, title_pizza, count;

    @ViewById
    Button into_busket, plus, minus;

    @ViewById
    LinearLayout ingredients_list_layout, variants_list_layout, ingredients_layout, variants_layout, sizes_layout,
            variants_btn, ingredients_btn, divider_size;

    @ViewById
    FrameLayout counter_layout;

    @ViewById
    ScrollView scrollView;

    @ViewById
    ImageView image_list_ingredients, image_list_variants;

    @ViewById(R.id.price_layout)
    LinearLayout priceLayout;

    /**
     * Menu item id passed as a fragment argument; it keys every RealmManager lookup and the
     * BasketProductModel.
     */
    @FragmentArg
    int id;

    /**
     * Starting quantity, added to the model by initFragment through add(); defaults to 1 when no
     * argument is given.
     */
    @FragmentArg
    int productCount = 1;

    /**
     * Single model that collects every choice made in this dialog; it is what clickIntoBasket
     * passes to BasketModel.
     */
    BasketProductModel basketProductModel;

    /**
     * Cooking-option rows, each tagged with its MenuItemCookingOption, kept so onVariantSelected
     * can restyle all of them on each pick.
     */
    ArrayList<View> viewsVariants = new ArrayList<>();

    /**
     * Size-option rows, each tagged with its MenuItemOptions, kept so onOptionSelected can restyle
     * all of them on each pick.
     */
    ArrayList<View> views = new ArrayList<>();

    @AfterViews
    void initFragment() {
        // The model is created before the null check, so the other handlers always have a model
        // even if the menu item is missing.
        basketProductModel = new BasketProductModel(id);
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem == null)
            return;
        // Runs before any price is shown, so the first onCalculate at the end already multiplies
        // by the requested quantity.
        add(productCount);
        MenuCategory parentMenu = RealmManager.getInstance().getMenuCategory(menuItem.getParentMenu());
        if (parentMenu != null)
            parent_name_text.setText(parentMenu.getName());
        title_pizza.setText(menuItem.getName());

        // Lower-density screens get an extra line for the title
        int density = getResources().getDisplayMetrics().densityDpi;
        if (density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH)
            title_pizza.setMaxLines(3);
        else
            title_pizza.setMaxLines(2);

        // Combo items use the RecyclerView instead of the scroll view, and they get no size,
        // cooking or ingredient rows.
        if (!Utils.isEmpty(menuItem.getMenuItemCombos())) {
            scrollView.setVisibility(View.GONE);
            comboList.setVisibility(View.VISIBLE);
            comboList.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new ComboAdapter(getContext(), id);
            adapter.setListener(comboAdapterChanged);
            comboList.setAdapter(adapter);
            // A price that is null or under 0.001 counts as zero; INVISIBLE hides the price block
            // but keeps its space in the layout.
            if (menuItem.getPrice() == null || menuItem.getPrice() < 0.001D)
                priceLayout.setVisibility(View.INVISIBLE);
        }
        else {
            scrollView.setVisibility(View.VISIBLE);
            comboList.setVisibility(View.GONE);

            List<MenuItemOptions> menuItemOptions = RealmManager.getInstance().getMenuItemOptionsByDish(id);
            // A single size option is not worth choosing, so the size block appears only when
            // there are two or more.
            if (menuItemOptions != null && menuItemOptions.size() > 1) {
                addSizeOption(menuItemOptions);
                sizes_layout.setVisibility(View.VISIBLE);
            } else
                sizes_layout.setVisibility(View.GONE);

            List<MenuItemCookingOption> menuItemCookingOptions = RealmManager.getInstance().getMenuItemCookingOptionsByDish(id);
            if (!Utils.isEmpty(menuItemCookingOptions)) {

                for (MenuItemCookingOption option : menuItemCookingOptions) {
                    // The option flagged as main becomes the model's default cooking option; if
                    // several are flagged, the last one in the list wins.
                    if (option.getMain() != null && option.getMain()) {
                        basketProductModel.setCookingOptionId(option.getId());
                    }
                    addCookingOption(option);
                    variants_layout.setVisibility(View.VISIBLE);
                }

                // clickByVariants toggles, so on screens denser than DENSITY_HIGH this single call
                // flips the variants list open.
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    clickByVariants();
                }
            } else {
                variants_layout.setVisibility(View.GONE);
            }

            List<MenuItemIngredient> menuItemIngredients = RealmManager.getInstance().getMenuItemIngredientsByDish(id);
            if (!Utils.isEmpty(menuItemIngredients)) {

                for (MenuItemIngredient ingredient : menuItemIngredients) {
                    addIngredient(ingredient);
                    this.ingredients_layout.setVisibility(View.VISIBLE);
                    // Each ingredient row forces the list collapsed with a down arrow, so the
                    // later clickByIngredients call is sure to expand it.
                    this.ingredients_list_layout.setVisibility(View.GONE);
                    this.image_list_ingredients.setImageResource(R.drawable.ic_down);
                }

                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    clickByIngredients();
                }
            } else {
                ingredients_layout.setVisibility(View.GONE);
            }
       }
        // Shows the option price before any recalculation so the label is filled even when
        // onCalculate gets no total.
        setOptionPrice();
        // A null description becomes an empty string so onTextSizeSet can skip the separator; this
        // call writes the final weight text after any set by addSizeOption.
        onTextSizeSet(menuItem.getDescription() == null ? "" : menuItem.getDescription());

        onCalculate();
    }

    /**
     * Toggles the ingredient list and its arrow icon; also called from initFragment to expand the
     * list on dense screens.
     */
    @Click(R.id.ingredients_btn)
    void clickByIngredients() {
        if (ingredients_list_layout.getVisibility() == View.GONE) {
            ingredients_list_layout.setVisibility(View.VISIBLE);
            image_list_ingredients.setImageResource(R.drawable.ic_up);
            // Posted so the scroll runs after the layout pass that makes the list visible; it
            // moves down by the header button's height to show the newly opened rows.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(0, ingredients_btn.getHeight());
                }
            });
        } else {
            ingredients_list_layout.setVisibility(View.GONE);
            image_list_ingredients.setImageResource(R.drawable.ic_down);
        }
    }

    /**
     * Toggles the cooking-option list and its arrow icon in the same way, without any scrolling.
     */
    @Click(R.id.variants_btn)
    void clickByVariants() {
        if (variants_list_layout.getVisibility() == View.GONE) {
            this.variants_list_layout.setVisibility(View.VISIBLE);
            image_list_variants.setImageResource(R.drawable.ic_up);
        } else {
            variants_list_layout.setVisibility(View.GONE);
            image_list_variants.setImageResource(R.drawable.ic_down);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records an analytics page view each time the dialog comes back to the foreground.
        trackPage(AnalyticsPages.DIALOG_PRODUCT_INFO);
    }

    @Click
    void close_btn() {
        dismiss();
    }

    @Click(R.id.into_busket)
    void clickIntoBasket() {
        // Only an explicit false blocks the add; null (not a combo, or item missing) lets it
        // through.
        Boolean comboCollected = checkComboItemCollected();
        if (comboCollected != null && !comboCollected) {
            Toast.makeText(getContext(), getString(R.string.combo_not_collected), Toast.LENGTH_SHORT).show();
            return;
        }

        // Passes this dialog's model to the basket; the dialog is dismissed right after, so it
        // does not edit the model again.
        BasketModel.getInstance().addProduct(basketProductModel);

        // The instanceof checks use the base activity classes, while the casts use the generated
        // subclasses that AndroidAnnotations builds for them.
        if (getActivity() instanceof ActivityBasket)
            ((ActivityBasket_) getActivity()).notifyChanged();
        if (getActivity() instanceof ActivityMain)
            ((ActivityMain_) getActivity()).refresh();
        if (getActivity() instanceof ActivityProductInfo)
            ((ActivityProductInfo_)getActivity()).getCurrentFragmentProductInfo().onResume();

        dismiss();
    }

    // Returns null when the item is not a combo, otherwise whether every combo group has enough picks
    private Boolean checkComboItemCollected() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem == null) {
            return null;
        }

        List<MenuItemCombo> menuItemCombos = menuItem.getMenuItemCombos();
        if (!Utils.isEmpty(menuItemCombos)) {

            Map<Integer, Set<Integer>> localGroupModifiers = basketProductModel.getComboGroupModifiers();

            for (MenuItemCombo combo : menuItemCombos) {

                // Groups whose minimum is null or zero are optional and are never checked.
                if (combo.getMinCount() != null && combo.getMinCount() > 0) {

                    if (localGroupModifiers == null) {
                        return false;
                    }

                    Set<Integer> localChildModifiers = localGroupModifiers.get(combo.getId());
                    if (localChildModifiers == null) {
                        return false;
                    }

                    if (localChildModifiers.size() < combo.getMinCount()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return null;
    }

    /**
     * Built only on the combo path of initFragment; it stays null for other items.
     */
    private ComboAdapter adapter;

    /**
     * Set up when the fragment is constructed, so the adapter gets a real listener in
     * initFragment. Each change replaces the model's whole combo selection map and then reprices.
     */
    OnComboAdapterChanged comboAdapterChanged = new OnComboAdapterChanged() {
        @Override
        public void onChanged(@NonNull Map<Integer, Set<Integer>> modifiers) {
            basketProductModel.setComboGroupModifiers(modifiers);
            onCalculate();
        }
    };

    /**
     * The total comes from the model's unit price with ingredients times its count, for example
     * 250.0 × 3 = 750.0, placed in the button text. A null price leaves the old text in place, but
     * the option price is still refreshed.
     */
    void onCalculate() {
        Double price = basketProductModel.getPriceWithIngredients();
        if (price != null) {
            String sum = getString(R.string.into_basket_dialog_sum,
                    Utils.doubleToFormattedString(price * basketProductModel.getCount()));
            into_busket.setText(sum);
        }
        setOptionPrice();
    }

    /**
     * Adds one ingredient row that can be toggled on and off, with its price shown. Each click
     * changes the model's ingredient ids and then reprices.
     */
    void addIngredient(MenuItemIngredient item) {

        View row = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_add_ingridients, null, false);

        Variants holder = new Variants();
        holder.radioButton = row.findViewById(R.id.radio_button);
        holder.priceLayout = row.findViewById(R.id.price_layout);
        holder.price = row.findViewById(R.id.price);
        holder.rub = row.findViewById(R.id.rub);

        // Ingredient rows always show their price; cooking and size rows do not change this
        // visibility.
        holder.priceLayout.setVisibility(View.VISIBLE);

        holder.radioButton.setText(item.getName());
        holder.price.setText(Utils.doubleToFormattedString(item.getPrice()));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is read from the model, not from the radio button, because a clicked
                // RadioButton checks itself and cannot uncheck on its own.
                boolean isItemSelected = basketProductModel.getIngredient(item.getId()) != null;
                if (isItemSelected) {
                    basketProductModel.removeIngredientId(item.getId());
                } else {
                    basketProductModel.addIngredientId(item.getId());
                }

                // Sets the button to the new state, which also reverses the automatic check when a
                // selected ingredient is clicked to remove it.
                holder.radioButton.setChecked(!isItemSelected);

                // Color and font follow the new state: highlight and bold when added, normal and
                // light when removed.
                int color = getResources().getColor(isItemSelected ? R.color.dialog_add_ingredients_normal
                        : R.color.dialog_add_ingredients_highlight);
                holder.radioButton.setTextColor(color);
                if (getActivity() != null)
                    holder.radioButton.setTypeface(Utils.getFont(getActivity(),
                            isItemSelected ? R.font.roboto_light : R.font.roboto_bold));
                onCalculate();
            }
        };
        // The same listener goes on the row and on the radio button, so a tap anywhere on the row
        // toggles it exactly once.
        row.setOnClickListener(listener);
        holder.radioButton.setOnClickListener(listener);

        ingredients_list_layout.addView(row);
    }

    /**
     * Adds one cooking-option row that acts as a single choice. The main option starts
     * highlighted, and a click stores the id in the model and restyles every row through
     * onVariantSelected.
     */
    void addCookingOption(MenuItemCookingOption item) {
        View row = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_add_ingridients, null, false);
        Variants holder = new Variants();
        holder.radioButton = row.findViewById(R.id.radio_button);
        holder.priceLayout = row.findViewById(R.id.price_layout);
        holder.price = row.findViewById(R.id.price);
        holder.rub = row.findViewById(R.id.rub);

        holder.radioButton.setText(item.getName());
        boolean isSelected = item.getMain() != null && item.getMain();
        holder.radioButton.setChecked(isSelected);
        if (getActivity() != null)
            holder.radioButton.setTypeface(Utils.getFont(getActivity(), isSelected ? R.font.roboto_bold :
                R.font.roboto_light));

        int color = getResources().getColor(isSelected ? R.color.dialog_add_ingredients_highlight :
                R.color.dialog_add_ingredients_normal);
        holder.radioButton.setTextColor(color);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basketProductModel.setCookingOptionId(item.getId());
                holder.radioButton.setChecked(true);
                onVariantSelected(item.getId());
            }
        };
        row.setOnClickListener(listener);
        holder.radioButton.setOnClickListener(listener);

        // The tag holds the option so onVariantSelected can compare ids without a separate lookup
        // table.
        row.setTag(item);
        viewsVariants.add(row);

        variants_list_layout.addView(row);
    }


    /**
     * Builds the weight line from the text and the model's calorie value, for example "30 cm" and
     * "250" give "30 cm /250" plus the calorie suffix. With no calorie the text is shown alone;
     * with an empty text only the calorie part is shown.
     */
    void onTextSizeSet(String text) {
        StringBuilder size = new StringBuilder();

        if (TextUtils.isEmpty(basketProductModel.getCalorie())) {
            size.append(text);
        } else {
            if (!TextUtils.isEmpty(text)) {
                size.append(text);
                size.append(" /");
            }
            size.append(basketProductModel.getCalorie());
            size.append(getString(R.string.calorie));
        }
        weight_text.setText(size.toString());
    }

    /**
     * Adds one row per size option, then marks the option the model already holds as selected.
     * Clicking a row stores its id, reprices, and then restyles all size rows.
     */
    void addSizeOption(List<MenuItemOptions> menuItemOptions) {
        for (final MenuItemOptions item : menuItemOptions) {
            // Showing the divider inside the loop means it appears only when at least one option
            // exists.
            divider_size.setVisibility(View.VISIBLE);

            View row = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_add_ingridients, null, false);
            Variants holder = new Variants();
            holder.radioButton = row.findViewById(R.id.radio_button);
            holder.priceLayout = row.findViewById(R.id.price_layout);
            holder.price = row.findViewById(R.id.price);
            holder.rub = row.findViewById(R.id.rub);

            String size = item.getDescription() != null ? item.getDescription() : "";
            // Each row rewrites the weight line with its own description, so after the loop it
            // shows the last option's text until a later call replaces it.
            onTextSizeSet(size);
            holder.radioButton.setText(size);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    basketProductModel.setMenuItemOptionId(item.getId());
                    onCalculate();
                    onOptionSelected(item.getId());
                }
            };

            holder.radioButton.setOnClickListener(listener);
            row.setOnClickListener(listener);

            row.setTag(item);

            views.add(row);

            sizes_layout.addView(row);
        }
        onOptionSelected(basketProductModel.getMenuItemOptionId());
    }

    /**
     * Checks and highlights the row whose tagged option id matches the given id and resets every
     * other row. On a match the weight line is rebuilt from the menu item's own description, not
     * the option's.
     */
    void onOptionSelected(Integer id) {
        for (View view : views) {
            Variants holder = new Variants();
            holder.radioButton = view.findViewById(R.id.radio_button);
            holder.priceLayout = view.findViewById(R.id.price_layout);
            holder.price = view.findViewById(R.id.price);
            holder.rub = view.findViewById(R.id.rub);

            MenuItemOptions options = (MenuItemOptions) view.getTag();
            // Unboxes the argument, so the caller must pass a non-null id.
            boolean isCurrentSelected = id.intValue() == options.getId();
            if (isCurrentSelected) {
                MenuCategoryItem item = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
                String size = item != null && item.getDescription() != null ? item.getDescription() : "";
                onTextSizeSet(size);
            }
            holder.radioButton.setChecked(isCurrentSelected);
            int color = getResources().getColor(isCurrentSelected ? R.color.dialog_add_ingredients_highlight :
                    R.color.dialog_add_ingredients_normal);
            holder.radioButton.setTextColor(color);
            if (getActivity() != null)
                holder.radioButton.setTypeface(Utils.getFont(getActivity(),
                        isCurrentSelected ? R.font.roboto_bold : R.font.roboto_light));
        }
    }

    /**
     * Does the same as onOptionSelected for the cooking-option rows in viewsVariants, including
     * rebuilding the weight line from the menu item description on a match.
     */
    void onVariantSelected(Integer id) {
        for (View view : viewsVariants) {
            Variants holder = new Variants();
            holder.radioButton = view.findViewById(R.id.radio_button);
            holder.priceLayout = view.findViewById(R.id.price_layout);
            holder.price = view.findViewById(R.id.price);
            holder.rub = view.findViewById(R.id.rub);

            MenuItemCookingOption options = (MenuItemCookingOption) view.getTag();
            boolean isCurrentSelected = id.intValue() == options.getId();
            if (isCurrentSelected) {
                MenuCategoryItem item = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
                String size = item != null && item.getDescription() != null ? item.getDescription() : "";
                onTextSizeSet(size);
            }
            holder.radioButton.setChecked(isCurrentSelected);
            int color = getResources().getColor(isCurrentSelected ? R.color.dialog_add_ingredients_highlight :
                    R.color.dialog_add_ingredients_normal);
            holder.radioButton.setTextColor(color);
            if (getActivity() != null)
                holder.radioButton.setTypeface(Utils.getFont(getActivity(),
                        isCurrentSelected ? R.font.roboto_bold : R.font.roboto_light));
        }
    }


    /**
     * Holds the subviews of one inflated row so the handlers can reach them. Only addIngredient
     * uses price and priceLayout; rub is looked up but never used.
     */
    class Variants {
        RadioButton radioButton;
        View priceLayout;
        TextView price, rub;
    }

    /**
     * Raises the quantity by one with no upper bound and reprices.
     */
    @Click
    void plus() {
        add(1);
        onCalculate();
    }


    @Click
    void minus() {
        MenuCategoryItem item = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        if (item != null) {
            // The floor counts units of this product already in the basket toward the item's
            // minimum order. Example: minOrder 3 with 1 in the basket gives 2, so a count of 2
            // cannot go lower. If the basket already holds 5, the result of -2 is raised to 1.
            int localMinOrder = item.getMinOrder() - BasketModel.getInstance().getProductCount(basketProductModel);
            if (localMinOrder < 1) {
                localMinOrder = 1;
            }
            if (basketProductModel.getCount() > localMinOrder) {
                add(-1);
                onCalculate();
            }
        }
    }

    /**
     * The only place that changes the count; it keeps the counter label in step with the model.
     * Callers reprice afterwards if needed.
     */
    private void add(int add) {
        basketProductModel.add(add);
        count.setText(String.valueOf(basketProductModel.getCount()));
    }

    /**
     * Shows the price of the chosen option on its own, not multiplied by the count; a null price
     * leaves the label as it was.
     */
    private void setOptionPrice() {
        Double price = basketProductModel.getOptionPrice();
        if (price != null) {
            pizzaPrice.setText(Utils.doubleToFormattedString(price));
        }
    }
}
