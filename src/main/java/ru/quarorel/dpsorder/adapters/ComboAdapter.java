/*
 * Shows the choices for one combo menu item as a single flat list in which each group header is
 * followed by its dishes, and lets the user tick dishes within each group's limits. The
 * constructor loads the groups and dishes from Realm once, and each row's view type is chosen by
 * whether its object is a group or a dish. Ticks are kept in a map from group id to the set of
 * chosen dish ids. That map is shared by every row and is passed whole to the listener after each
 * click.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.quarorel.dpsorder.OnComboAdapterChanged;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCombo;
import ru.quarorel.dpsorder.server.model.MenuItemComboDish;
import ru.quarorel.dpsorder.utils.Utils;

public class ComboAdapter extends RecyclerView.Adapter<ComboAdapter.ViewHolder> {

    /**
     * Rows in display order: each MenuItemCombo comes right before its own dishes, so a dish row
     * always follows its header.
     */
    private List<RealmObject> items = new ArrayList<>();
    /**
     * True when the parent menu item has no price or a price below 0.001; item rows show their
     * price block only in that case.
     */
    private boolean isOptionFree = false;
    /**
     * Group id to the ids of the dishes ticked in that group; an entry is created the first time a
     * dish of that group is clicked.
     */
    private Map<Integer, Set<Integer>> selectedItems = new HashMap<Integer, Set<Integer>>();

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    private OnComboAdapterChanged listener;

    public class HeaderViewHolder extends ViewHolder {
        private LinearLayout root;
        private TextView title;
        private ImageView arrow;

        public HeaderViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            title = view.findViewById(R.id.title);

            // Forces the header row to the full screen width in pixels, whatever width the layout
            // file gives it.
            int width = context.getResources().getDisplayMetrics().widthPixels;
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    width,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }

        @Override
        void onBind(int position) {
            MenuItemCombo combo = null;

            RealmObject object = items.get(position);
            if (object instanceof MenuItemCombo) {
                combo = (MenuItemCombo)object;
            }

            if (combo == null)
                return;

            String countLabel;
            // With min 2 and max 2 the label uses combo_min_eq_max with 2; with min 1 and max 3 it
            // uses combo_min_max with 1 and 3.
            if (combo.getMinCount().equals(combo.getMaxCount()))
                countLabel = title.getContext().getString(R.string.combo_min_eq_max, combo.getMaxCount());
            else
                countLabel = title.getContext().getString(R.string.combo_min_max, combo.getMinCount(), combo.getMaxCount());

            String text = combo.getName() + " " + countLabel;
            title.setText(text);
        }
    }

    public class ItemViewHolder extends ViewHolder {
        private LinearLayout root;
        private ImageView checkbox;
        private TextView name;
        private TextView price;
        private TextView rub;
        private LinearLayout priceLayout;

        public ItemViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            checkbox = view.findViewById(R.id.checkbox);
            name = view.findViewById(R.id.name);
            priceLayout = view.findViewById(R.id.price_layout);
            price = view.findViewById(R.id.price);
            rub = view.findViewById(R.id.rub);

            // Set once when the holder is created, which is safe because isOptionFree does not
            // change after the constructor.
            priceLayout.setVisibility(isOptionFree ? View.VISIBLE : View.GONE);
        }

        @Override
        void onBind(int position) {
            MenuItemComboDish item = null;

            RealmObject object = items.get(position);
            if (object instanceof MenuItemComboDish) {
                item = (MenuItemComboDish)object;
            }

            if (item == null)
                return;

            name.setText(item.getName());
            // The stored price is divided by 100 before formatting, so 15050 is shown from the
            // value 150.5.
            price.setText(Utils.doubleToFormattedString(item.getPriceKop() / 100.0));

            // Searches the sets of every group rather than only this dish's group, so a dish id
            // ticked in any group shows as ticked here.
            boolean isSelected = false;
            for (Set<Integer> itemIds:selectedItems.values()) {
                for (Integer itemId:itemIds) {
                    if (itemId == null)
                        continue;

                    if (item.getId() == itemId) {
                        checkbox.setImageResource(R.drawable.ic_checkbox_on);
                        isSelected = true;
                        break;
                    }
                }
                if (isSelected) break;
            }

            if (!isSelected)
                checkbox.setImageResource(R.drawable.ic_checkbox_off);

            final MenuItemComboDish finalMenuItemComboDish = item;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first parent group is used, and a dish with no parent group ignores
                    // the click.
                    List<MenuItemCombo> parentCategories = finalMenuItemComboDish.getParentCategories();
                    if (Utils.isEmpty(parentCategories))
                        return;

                    MenuItemCombo combo = parentCategories.get(0);

                    int id = combo.getId();
                    Set<Integer> itemIds = selectedItems.get(id);

                    if (itemIds == null)
                        itemIds = new HashSet<>();

                    // A second click on a ticked dish unticks it, and only this row's checkbox is
                    // redrawn.
                    if (itemIds.contains(finalMenuItemComboDish.getId())) {
                        for (Iterator<Integer> iterator = itemIds.iterator(); iterator.hasNext();) {
                            Integer pickedId = iterator.next();
                            if (pickedId.equals(finalMenuItemComboDish.getId())) {
                                iterator.remove();
                                checkbox.setImageResource(R.drawable.ic_checkbox_off);
                                break;
                            }
                        }
                    } else {
                        // Single-choice group: replace the previous selection
                        if (combo.getMaxCount().equals(combo.getMinCount())
                            && combo.getMaxCount() == 1) {
                            // The old pick lives in another row, so the whole list is rebound to
                            // clear its checkbox; after the clear the size check below always
                            // passes.
                            itemIds.clear();
                            notifyDataSetChanged();
                        }

                        // With max 3 and three dishes already ticked, a fourth click shows a toast
                        // and changes nothing.
                        if (itemIds.size() < combo.getMaxCount()) {
                            itemIds.add(finalMenuItemComboDish.getId());
                            checkbox.setImageResource(R.drawable.ic_checkbox_on);
                        } else {
                            String text = context.getResources().getString(R.string.combo_max_selected_items);
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Needed because a group's set may have just been created above and is not yet
                    // in the map.
                    selectedItems.put(id, itemIds);

                    selectedItemsChanged();
                }
            });

        }

        /**
         * The listener gets the adapter's own map, not a copy, so later clicks change what it
         * holds.
         */
        public void selectedItemsChanged() {
            if (listener != null)
                listener.onChanged(selectedItems);
        }

    }

    /**
     * Reads the menu item and its combos from Realm once; a null combo list leaves the adapter
     * empty.
     */
    public ComboAdapter(Context context, int menuItemId) {
        this.context = context;

        MenuCategoryItem item = RealmManager.getInstance().getMenuItem(menuItemId);
        if (item != null) {
            if (item.getPrice() == null || item.getPrice() < 0.001)
                isOptionFree = true;
        }

        List<MenuItemCombo> combos = RealmManager.getInstance().getMenuCombo(menuItemId);

        if (combos == null)
            return;

        for (MenuItemCombo combo:combos) {
            items.add(combo);

            RealmList<MenuItemComboDish> dishes = combo.getModifiers();
            // A group without dishes still gets its header row.
            if (null == dishes)
                continue;

            items.addAll(dishes);
        }
    }

    @NotNull
    @Override
    public ComboAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;
        // Only header rows get the header layout; every other view type gets the dish layout.
        if (viewType == TYPE_HEADER) {
            view = inflater.inflate(R.layout.item_combo_header, parent, false);
            return new HeaderViewHolder(view);
        }

        view = inflater.inflate(R.layout.item_combo, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        RealmObject object = items.get(position);
        // Groups become headers; every other object, including any other Realm type, is treated as
        // a dish row.
        return object instanceof MenuItemCombo ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull ComboAdapter.ViewHolder holder, int position) {
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public OnComboAdapterChanged getListener() {
        return listener;
    }

    public void setListener(OnComboAdapterChanged listener) {
        this.listener = listener;
    }

    /**
     * Each subclass reads its own row from items by position and leaves the view untouched if the
     * object is not of its type.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void onBind(int position);
    }

}
