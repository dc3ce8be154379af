/*
 * A past order stored in Realm after Gson parsing. It holds contact details, a status code, the
 * ordered items and their extra ingredients. getTotal prices the order per item: the item option
 * price, plus that item's ingredients, plus its override modifiers looked up through RealmManager,
 * all times the item count. getNames builds a comma-separated list of item parent names.
 */
package ru.quarorel.dpsorder.server.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.realm.RealmManager;

public class HistoryModel extends RealmObject {

  /**
   * Status codes for the status field. Cancelled is 10, not the next number after 3.
   */
  public static final int STATUS_WAIT = 0;
  public static final int STATUS_CONFIRMED = 1;
  public static final int STATUS_IN_DELIVERY = 2;
  public static final int STATUS_COMPLETED = 3;
  public static final int STATUS_CANCELLED = 10;

  @PrimaryKey
  private int id;
  private String address;
  private String date;
  private String username;
  private String phone;
  private String comment;
  @SerializedName("order_ingridients")
  private RealmList<HistoryIngredient> orderIngredients;
  @SerializedName("order_item_options")
  private RealmList<HistoryItem> orderItemOptions;
  private Integer status;

  public HistoryModel() {
  }

  public int getId() {
    return id;
  }

  public String getAddress() {
    return address;
  }

  public String getDate() {
    return date;
  }

  public String getUsername() {
    return username;
  }

  public String getPhone() {
    return phone;
  }

  public String getComment() {
    return comment;
  }

  public Integer getStatus() {
    return status;
  }


  public List<HistoryItem> getOrderItemOptions() {
    return orderItemOptions;
  }

  /**
   * Opens the default Realm, replaces the list inside a write transaction, then closes the Realm.
   * A change to a managed object outside a transaction is rejected by Realm.
   */
  public void setOrderItemOptions(final List<HistoryItem> orderItemOptions) {
      Realm realm = Realm.getDefaultInstance();
      realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(@NonNull Realm realm) {
              HistoryModel.this.orderItemOptions = new RealmList<HistoryItem>(orderItemOptions.toArray(new HistoryItem[]{}));
          }
      });
      realm.close();
  }

  public List<HistoryIngredient> getOrderIngredients() {
    return orderIngredients;
  }

  /**
   * Collects the ingredients whose orderItem equals the given id. Those with a null orderItem are
   * skipped before unboxing, so no NullPointerException comes from that check. No match gives an
   * empty list.
   */
  @NonNull
  public List<HistoryIngredient> getIngredientsForItem(int orderItemOption) {
    List<HistoryIngredient> historyIngredients = new ArrayList<>();
    for (HistoryIngredient item : orderIngredients) {
      if (item.getOrderItem() != null && item.getOrderItem() == orderItemOption) {
        historyIngredients.add(item);
      }
    }

    return historyIngredients;
  }

  /**
   * Looks up each modifier id and adds its priceKop, skipping unknown ids and null prices, then
   * divides by 100. For example, 150 and 250 give 400, then 4.0. A null list gives 0.0.
   */
  private double getTotalOfModifiers(List<HistoryItemModifiers> overrideGroupModifiers) {
    double sumKop = 0;
    if (overrideGroupModifiers != null) {
      for (HistoryItemModifiers modifiers : overrideGroupModifiers) {
        for (Integer modifier : modifiers.getModifiers()) {
          MenuItemComboDish menuComboModifier = RealmManager.getInstance().getMenuComboModifier(modifier);
          if (menuComboModifier != null) {
            Integer priceKop = menuComboModifier.getPriceKop();
            if (priceKop != null) {
              sumKop += priceKop;
            }
          }
        }
      }
    }

    return sumKop / 100.0;
  }

  /**
   * Adds price times count for each ingredient and skips any whose price or count is null. For
   * example, 25.0×2 and 10.0×1 give 60.0.
   */
  private double getTotal(List<HistoryIngredient> ingredients) {
    double sum = 0;
    for (HistoryIngredient item : ingredients) {
      Double price = item.getItemIngredient().getPrice();
      Integer count = item.getCount();
      if (price != null && count != null) {
        sum += price * count;
      }
    }

    return sum;
  }

  /**
   * Matches ingredients by the item's own id. For price 300.0, ingredients 60.0, modifiers 4.0 and
   * count 2, the result is (300+60+4)×2 = 728.0. A null item price returns null.
   */
  @Nullable
  private Double getTotal(HistoryItem item) {
    Double price = item.getItemOption().getPrice();
    double sumIngredients = getTotal(getIngredientsForItem(item.getId()));
    double modifiers = getTotalOfModifiers(item.getOverrideGroupModifiers());

    return price != null ? ((price + sumIngredients + modifiers) * item.getCount()) : null;
  }

  /**
   * Items with a null option price add nothing instead of failing the whole sum.
   */
  public double getTotal() {
    double sum = 0;
    for (HistoryItem item : orderItemOptions) {
      Double total = getTotal(item);
      if (total == null) {
        continue;
      }
      sum += total;
    }

    return sum;
  }

  /**
   * Skips empty parent names and adds ", " only when something is already written, so the result
   * has no leading or doubled separators. For example, "Soup" and "Tea" give "Soup, Tea".
   */
  public String getNames() {
    StringBuilder names = new StringBuilder();
    for (HistoryItem item : orderItemOptions) {
      String parentName = item.getItemOption().getParentName();
      if (TextUtils.isEmpty(parentName)) {
        continue;
      }
      if (!TextUtils.isEmpty(names)) {
        names.append(", ");
      }
      names.append(parentName);
    }

    return names.toString();
  }
}
