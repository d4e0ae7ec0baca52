/*
 * Tab section of the configuration, listing the tab identifiers read from "tabs_to_show".
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class TabsConfig extends ConfigurableContainer {

    @SerializedName("tabs_to_show")
    public ArrayList<String>            tabsToShow;

    public TabsConfig() {
        tabsToShow = new ArrayList<>();
    }

    /**
     * Copies tabsToShow into a new HashSet, so duplicate entries collapse to one and the list
     * order is not kept.
     */
    public HashSet<String> getItemSet() {
        HashSet<String> itemSet = new HashSet<>();
        for (String s : tabsToShow) {
            itemSet.add(s);
        }
        return itemSet;
    }

    @Override
    public String toString() {
        return String.format("{tabs_to_show:%1$s}", tabsToShow);
    }
}
