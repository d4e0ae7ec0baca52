/*
 * "More" menu section of the configuration, holding the item class names from "item_classes" and a
 * set view of them.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class MoreMenuConfig extends ConfigurableContainer {

    @SerializedName("item_classes")
    public        ArrayList<String>            itemClasses;

    public MoreMenuConfig() {
        itemClasses = new ArrayList<>();
    }

    /**
     * Returns a fresh HashSet built from itemClasses, so duplicates collapse and list order is
     * lost. Changing the set leaves the list untouched.
     */
    public HashSet<String> getItemSet() {
        HashSet<String> itemSet = new HashSet<>();
        for (String s : itemClasses) {
            itemSet.add(s);
        }
        return itemSet;
    }

    @Override
    public String toString() {
        return String.format("{item_classes:%1$s}", itemClasses);
    }
}
