/*
 * Shows the basket's products as swipeable list rows, reading both the item count and the items
 * directly from the BasketModel singleton. Each row's name, image, variant text and size come from
 * RealmManager lookups. At most one row at a time, the one at addPricePosition, swaps its
 * quantity/price block for a plus/minus counter panel. A 3-second timer keyed by mHideToken swaps
 * that panel back. Counter, remove and ingredient clicks change BasketModel. Rebinding then goes
 * through notifyDataSetChanged, which, inside ActivityBasket, also re-sorts and reprices the
 * basket and refreshes the activity's buttons.
 */
package ru.quarorel.dpsorder.adapters;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;

import java.util.UUID;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductIngredientModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

public class BasketAdapter extends ArrayAdapter<BasketProductModel> {

    private final LayoutInflater mInflater;
    /**
     * Position of the only row that shows the counter panel instead of the price block, or -1 when
     * no row does. It is set by the price-block tap, cleared by hideCounter, and read by getView.
     */
    private int addPricePosition=-1;
    /**
     * Token of the most recently scheduled hide. Each onContainerClick replaces it with a fresh
     * random UUID, so any earlier delayed hide finds a different value and does nothing.
     */
    private String mHideToken="";

    public BasketAdapter(@NonNull Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated without a parent, which is why the InflateParams lint warning is
            // suppressed on this method.
            convertView = mInflater.inflate(R.layout.basket_item, null);
            holder.swipeLayout = convertView.findViewById(R.id.swipe);
            holder.bottomWrapper = convertView.findViewById(R.id.bottom_wrapper);
            holder.removeItem = convertView.findViewById(R.id.remove);
            holder.countLayoutIngridients = convertView.findViewById(R.id.countLayoutIngridients);
            holder.quantityPrice = convertView.findViewById(R.id.quantityPrice);
            holder.addIngridients = convertView.findViewById(R.id.addIngridients);
            holder.additionalInfoHolder = convertView.findViewById(R.id.additional_info_holder);
            holder.plus = convertView.findViewById(R.id.plus);
            holder.minus = convertView.findViewById(R.id.minus);
            holder.count = convertView.findViewById(R.id.count);
            holder.variants_text = convertView.findViewById(R.id.variants_text);
            holder.pizzaName = convertView.findViewById(R.id.pizzaName);
            holder.pizzaPrice = convertView.findViewById(R.id.pizzaPrice);
            holder.pizzaSize = convertView.findViewById(R.id.pizzaSize);
            holder.image = convertView.findViewById(R.id.image);
            holder.action_holder = convertView.findViewById(R.id.action_holder);
            holder.rowView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The swipe setup runs on every bind, for new and recycled rows alike. Dragging from the
        // right edge pulls out bottomWrapper, which holds the remove button.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper);

        // A recycled view may have shown the counter for another position, so the panel's
        // visibility is set explicitly for every row. The panel slides in again on each rebind of
        // the active row.
        if (addPricePosition==position){
            holder.countLayoutIngridients.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp)
                    .duration(300).playOn(holder.countLayoutIngridients);
        }else {
            holder.countLayoutIngridients.setVisibility(View.GONE);
        }

        final BasketProductModel item = getItem(position);

        if (item != null) {
            // If the menu item is not found, this bind sets neither the name nor the image.
            MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(item.getMenuItemId());
            if (menuItem != null) {
                holder.pizzaName.setText(menuItem.getName());

                // Image fallback order: the item's own src, then its parent category's image, then
                // the no_image drawable. For the last case a transparent colour is loaded so that
                // the placeholder and error drawables show.
                if (TextUtils.isEmpty(menuItem.getSrc())) {
                    String imageUri = RealmManager.getInstance().getMenuCategoryImage(menuItem.getParentMenu());
                    if (TextUtils.isEmpty(imageUri)) {
                        Glide.with(getContext())
                                .load(android.R.color.transparent)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);

                    } else {
                        Glide.with(getContext())
                                .load("https://shop.example" + imageUri)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    }
                } else {
                    // On mdpi and hdpi the image is decoded at 100x100 pixels. On other densities
                    // Glide sizes it to the target view.
                    int dpi = getContext().getResources().getDisplayMetrics().densityDpi;
                    // Smaller images on mdpi and hdpi screens
                    if ((dpi == DisplayMetrics.DENSITY_MEDIUM) || (dpi == DisplayMetrics.DENSITY_HIGH)) {
                        Glide.with(getContext())
                                .load("https://shop.example" + menuItem.getSrc())
                                .override(100, 100)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    } else {
                        Glide.with(getContext())
                                .load("https://shop.example" + menuItem.getSrc())
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    }
                }
            }
            // A cooking option takes precedence over combo modifiers, and either is wrapped with
            // the brackets string. If the cooking option id does not resolve, the variant text is
            // hidden rather than falling back to the modifiers.
            if (item.getCookingOptionId() != null) {
                MenuItemCookingOption cookingOption = RealmManager.getInstance().getMenuItemCookingOption(item.getCookingOptionId());
                if (cookingOption != null) {
                    holder.variants_text.setText(getContext().getString(R.string.brackets, cookingOption.getName()));
                    holder.variants_text.setVisibility(View.VISIBLE);
                } else {
                    holder.variants_text.setVisibility(View.GONE);
                }
            } else if (item.getComboGroupModifiers() != null) {
                holder.variants_text.setText(getContext().getString(R.string.brackets, Utils.getComboModifiersText(item.getComboGroupModifiers())));
                holder.variants_text.setVisibility(View.VISIBLE);
            } else {
                holder.variants_text.setVisibility(View.GONE);
            }


            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product screen is opened with fromBasket set, so it knows it was reached
                    // from the basket.
                    ActivityProductInfo_.intent(getContext()).
                            id(item.getMenuItemId()).fromBasket(true).start();
                }
            });

            // The position captured at bind time is passed to the activity, which performs the
            // removal.
            holder.removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityBasket_) getContext()).removeItem(position);

                }
            });

            // Price, counter, ingredients, promotion badge and size are filled in only when the
            // item's option resolves. Otherwise this bind leaves those views and their listeners
            // as they were.
            MenuItemOptions options = RealmManager.getInstance().getMenuItemOption(item.getMenuItemOptionId());
            if (options != null) {
                // Combo items show their total after promotions, and all other items show their
                // plain price. count_price_format combines that text with the quantity.
                String priceText = item.getComboGroupModifiers() != null ? String.valueOf(Utils.doubleToFormattedString(item.getTotalWithPromotions())) : String.valueOf(Utils.doubleToFormattedString(item.getPrice()));

                holder.pizzaPrice.setText(getContext().getString(
                        R.string.count_price_format,
                        item.getCount(),
                        priceText));
                holder.quantityPrice.setVisibility(addPricePosition==position?View.GONE:View.VISIBLE);

                holder.count.setText(String.valueOf(item.getCount()));

                holder.plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBasket) (getContext())).trackAddToCart(item.getProduct(), AnalyticsProductWhere.CART_MENU);
                        // A copy of the item with count 1 is handed to BasketModel to add one
                        // unit. The row itself is not passed in.
                        BasketProductModel bpm = new BasketProductModel(item);
                        bpm.setCount(1);
                        BasketModel.getInstance().addProduct(bpm);
                        holder.count.setText(String.valueOf(item.getCount()));
                        // Showing the counter again restarts its 3-second hide timer.
                        plus(holder, holder.count);
                    }
                });

                holder.minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBasket) (getContext())).trackRemoveFromCart(item.getProduct(), AnalyticsProductWhere.CART_MENU);

                        // The minus button respects the menu item's minimum order. For example,
                        // with minOrder 2 and quantity 3, one unit is removed. With quantity 2,
                        // the whole product is removed instead of dropping below the minimum. If
                        // the menu item is missing, nothing is removed.
                        int quantity = BasketModel.getInstance().getProductCount(item);

                        MenuCategoryItem menuCategoryItem = RealmManager.getInstance().getMenuItem(item.getMenuItemId());

                        if (menuCategoryItem != null) {
                            if (quantity > menuCategoryItem.getMinOrder()) {
                                BasketModel.getInstance().removeProduct(item);
                            } else {
                                BasketModel.getInstance().removeProductFully(item);
                            }
                        }
                        // The count is read back from BasketModel after the change rather than
                        // computed locally.
                        int newQuantity = BasketModel.getInstance().getProductCount(item);
                        holder.count.setText(String.valueOf(newQuantity));
                        // At zero the counter hides at once, passing the current mHideToken so the
                        // token check in hideCounter lets it through.
                        if (newQuantity == 0) {
                            hideCounter(holder, mHideToken);
                        } else {
                            minus(holder, holder.count);
                        }
                    }
                });
                if (!Utils.isEmpty(item.getIngredientsIds())) {
                    // Ingredient chips are rebuilt on every bind. Clearing first keeps a recycled
                    // view from accumulating chips. When the list is empty the old chips stay, but
                    // the container is hidden.
                    holder.addIngridients.removeAllViews();
                    for (final BasketProductIngredientModel bpim : item.getIngredientsIds()) {
                        MenuItemIngredient ingredient = RealmManager.getInstance().getMenuItemIngredient(bpim.getId());
                        if (ingredient != null) {
                            // Each chip takes its price from the basket entry and its name from
                            // the Realm ingredient. Ingredients that are not found get no chip.
                            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_addingredients, null);
                            ImageButton delIngr = v.findViewById(R.id.ingr_remove);
                            TextView ingrPrice = v.findViewById(R.id.ingr_prise);
                            TextView ingrName = v.findViewById(R.id.ingredient_text);

                            ingrPrice.setText(String.valueOf(Utils.doubleToFormattedString(bpim.getPrice())));
                            ingrName.setText(ingredient.getName());

                            delIngr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BasketModel.getInstance().removeIngredient(item, bpim.getId());
                                    // Rebinding after the removal also triggers the re-sorting and
                                    // repricing in notifyDataSetChanged.
                                    notifyDataSetChanged();

                                }
                            });

                            holder.addIngridients.addView(v);
                        }
                    }
                    holder.addIngridients.setVisibility(View.VISIBLE);
                } else {
                    holder.addIngridients.setVisibility(View.GONE);
                }

                holder.action_holder.setVisibility(item.isPromotion() ? View.VISIBLE : View.GONE);

                // Promotion items ignore this tap. For other items the block slides out over 200
                // ms, and only then is this row made the counter row and the list rebound. The 1
                // ms FlipInX restores the slid-out view so it displays normally when reused.
                // onContainerClick then starts the hide timer.
                holder.quantityPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!item.isPromotion())
                            YoYo.with(Techniques.SlideOutDown)
                                    .duration(200).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    addPricePosition=position;
                                    notifyDataSetChanged();
                                    YoYo.with(Techniques.FlipInX)
                                            .duration(1)
                                            .playOn(v);
                                    onContainerClick(holder);

                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            }).playOn(v);
                    }
                });

                holder.pizzaSize.setText(options.getDescription());
                // The extra-info line is hidden for promotions. It is also hidden when there is no
                // size description, no cooking option and no combo modifiers all at once.
                if ((TextUtils.isEmpty(options.getDescription()) && item.getCookingOptionId() == null && item.getComboGroupModifiers() == null) || item.isPromotion()) {
                    holder.additionalInfoHolder.setVisibility(View.GONE);
                } else {
                    holder.additionalInfoHolder.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Each counter change restarts the hide timer and slides the new number in, from the right for
     * plus and from the left for minus.
     */
    private void plus(final ViewHolder holder,final TextView view){
        onContainerClick(holder);
        YoYo.with(Techniques.SlideInRight).duration(200).playOn(view);
    }
    private void minus(final ViewHolder holder,final TextView view){
        onContainerClick(holder);
        YoYo.with(Techniques.SlideInLeft).duration(200).playOn(view);
    }

    /**
     * The hide is scheduled 3000 ms later on a Handler bound to the calling thread's looper.
     * Because each call takes a new token, repeated taps postpone the hide. For example, taps at 0
     * s and 2 s schedule runs at 3 s and 5 s. The run at 3 s sees a stale token and returns, so
     * the panel hides at 5 s.
     */
    private void onContainerClick(final ViewHolder holder){
        final String id = String.valueOf(UUID.randomUUID());
        mHideToken = id;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCounter(holder,id);
            }
        },3000);
    }
    private void hideCounter(final ViewHolder holder,final String id) {
        // Only the most recently scheduled hide takes effect
        if (!id.equals(mHideToken))return;
        // The panel slides out first. Only when that ends is the counter row cleared and the list
        // rebound. The panel is then reset with a 1 ms FlipInX so it can show again, and the price
        // block slides back in.
        YoYo.with(Techniques.SlideOutDown).duration(200).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                addPricePosition=-1;
                notifyDataSetChanged();
                YoYo.with(Techniques.FlipInX)
                        .duration(1)
                        .playOn(holder.countLayoutIngridients);


                YoYo.with(Techniques.SlideInUp)
                        .duration(300).playOn(holder.quantityPrice);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(holder.countLayoutIngridients);
    }


    @Nullable
    @Override
    public BasketProductModel getItem(int position) {
        // Items and count both come from BasketModel's product list, which keeps positions
        // consistent with the basket. The ArrayAdapter's own storage is not used.
        return BasketModel.getInstance().getProducts().get(position);
    }

    @Override
    public int getCount() {
        return BasketModel.getInstance().getProducts().size();
    }

    @Override
    public void notifyDataSetChanged() {
        // The redraw is requested first. When the host is ActivityBasket, the sum discount and
        // fixed-price dish are then reset before products are sorted and repriced. The continue
        // button is shown only while the basket has products, and the clear-basket icon is
        // rechecked.
        super.notifyDataSetChanged();
        if (getContext() instanceof ActivityBasket) {
            BasketModel.getInstance().setSumDiscount(null);
            BasketModel.getInstance().clearFixPriceDish();
            BasketModel.getInstance().sortProducts();
            BasketModel.getInstance().refreshProductsPrices();
            ActivityBasket activityBasket = (ActivityBasket) getContext();
            activityBasket.showButtonContinue(getCount() != 0);
            activityBasket.checkClearBasketIconNecessity();
        }
    }

    /**
     * Holds the row's child views, stored in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        View rowView;
        SwipeLayout swipeLayout;
        LinearLayout bottomWrapper;
        ImageButton removeItem;
        LinearLayout countLayoutIngridients;
        LinearLayout quantityPrice;
        LinearLayout addIngridients;
        LinearLayout additionalInfoHolder;
        TextView plus;
        TextView minus;
        TextView count;
        TextView variants_text;
        TextView pizzaName;
        TextView pizzaPrice;
        TextView pizzaSize;
        ImageView image;
        View action_holder;
    }
}
