/*
 * Realm-stored pairing of one group-modifier id with the ids of the modifiers chosen in that
 * group.
 */
package ru.quarorel.dpsorder.server.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class HistoryItemModifiers extends RealmObject {

  private int groupModifier;
  private RealmList<Integer> modifiers;

  /**
   * Realm needs a public no-arg constructor to build instances when reading.
   */
  public HistoryItemModifiers(){

  }

  /**
   * The modifier ids are copied into a new RealmList through an array. A null list throws at
   * toArray.
   */
  public HistoryItemModifiers(int groupModifier, List<Integer> modifiers) {
    this.groupModifier = groupModifier;
    this.modifiers = new RealmList<>(modifiers.toArray(new Integer[]{}));
  }

  public int getGroupModifier() {
    return groupModifier;
  }

  public RealmList<Integer> getModifiers() {
    return modifiers;
  }
}
