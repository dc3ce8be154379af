/*
 * One ordered position in an order-history entry, stored by Realm and also parsed by Gson. It
 * keeps the item option, count and cooking option. The parsed group_modifiers list is not
 * persisted. The modifier choices that are kept in Realm go into overrideGroupModifiers through
 * its setter.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class HistoryItem extends RealmObject{

  @PrimaryKey
  private Integer id;

  private Integer count;
  private Integer order;

  @SerializedName("cooking_option")
  private Integer cookingOption;

  @SerializedName("item_option")
  private MenuItemOptions itemOption;

  @Ignore
  @SerializedName("group_modifiers")
  private RealmList<MenuItemCombo> groupModifiers;

  /**
   * This is the persisted form of the chosen modifiers, one HistoryItemModifiers entry per group.
   */
  private RealmList<HistoryItemModifiers> overrideGroupModifiers;

  public HistoryItem() {
  }

  public Integer getId() {
    return id;
  }

  public MenuItemOptions getItemOption() {
    return itemOption;
  }

  public Integer getCount() {
    return count;
  }

  public Integer getOrder() {
    return order;
  }

  public Integer getCookingOption() {
    return cookingOption;
  }

  public List<MenuItemCombo> getGroupModifiers() {
    return groupModifiers;
  }

  /**
   * Copies the given list into a new RealmList through an array, replacing any earlier list.
   * Passing null throws at toArray.
   */
  public void setOverrideGroupModifiers(List<HistoryItemModifiers> overrideGroupModifiers) {
    this.overrideGroupModifiers = new RealmList<>(overrideGroupModifiers.toArray(new HistoryItemModifiers[]{}));
  }

  public List<HistoryItemModifiers> getOverrideGroupModifiers() {
    return overrideGroupModifiers;
  }
}
