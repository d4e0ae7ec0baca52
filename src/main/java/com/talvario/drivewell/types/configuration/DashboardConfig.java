/*
 * Dashboard section of the configuration: the card names read from "card_names", also offered as a
 * set.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class DashboardConfig extends ConfigurableContainer {

    @SerializedName("card_names")
    public ArrayList<String>            cardNames = null;

    public DashboardConfig() {
        cardNames = new ArrayList<>();
    }

    /**
     * Copies cardNames into a new HashSet, which drops duplicates and order; for example
     * ["a","b","a"] gives {"a","b"}. If cardNames was set to null, the loop throws.
     */
    public HashSet<String> getItemSet() {
        HashSet<String> itemSet = new HashSet<>();
        for (String s : cardNames) {
            itemSet.add(s);
        }
        return itemSet;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{card_names:");
        sb.append(cardNames).append("}");
        return sb.toString();
    }

}
