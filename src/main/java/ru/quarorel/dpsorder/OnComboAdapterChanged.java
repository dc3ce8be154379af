/*
 * Callback that receives a non-null map from integer keys to integer sets.
 */
package ru.quarorel.dpsorder;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

public interface OnComboAdapterChanged {

    void onChanged(@NonNull Map<Integer, Set<Integer>> map);

}
