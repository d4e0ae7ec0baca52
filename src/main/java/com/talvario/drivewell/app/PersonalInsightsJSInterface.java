package com.talvario.drivewell.app;

/**
 * The object that the personal insights chart pages (server-supplied HTML) reach as "JSInterface".
 * The charts get their data injected by the adapter and call nothing back in the app.
 */
public class PersonalInsightsJSInterface {

    public PersonalInsightsJSInterface() {
    }
}
