/*
 * Groups the five configuration sections. getConfigs hands them back as their shared
 * ConfigurableContainer type.
 */
package com.talvario.drivewell.types.configuration;

public class DWConfig {

    public AppConfig app;
    public DashboardConfig dashboard;
    public TabsConfig tabs;
    public MoreMenuConfig moremenu;
    public WelcomeScreenConfig welcome;


    /**
     * Builds a new array on each call in the order app, dashboard, tabs, moremenu, welcome, and
     * keeps any unset section as a null entry.
     */
    public ConfigurableContainer[] getConfigs() {
        return new ConfigurableContainer[]{ app, dashboard, tabs, moremenu, welcome };
    }

}
