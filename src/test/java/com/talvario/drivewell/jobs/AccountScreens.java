package com.talvario.drivewell.jobs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.testing.App;
import com.google.android.material.tabs.TabLayout;

/** What the profile, settings and help tests do on screen: the More tab, taps on labelled rows, links. */
final class AccountScreens {
    private AccountScreens() {
    }

    /** Signs this driver in; the username the server gave the account. */
    static String signIn(DwApp dwApp, String mobile) throws Exception {
        App.signIn(dwApp, mobile);
        return dwApp.mProfile.username;
    }

    /** Opens the More tab and taps its row with this title. */
    static void more(FragmentActivity dwApp, String title) throws Exception {
        TabLayout tabs = App.waitForFragment(dwApp, com.talvario.drivewell.app.TabFragment.class).tabLayout;
        App.waitFor("the More tab", () -> moreTab(tabs) != null);
        moreTab(tabs).select();
        View more = App.waitForFragment(dwApp, com.talvario.drivewell.app.MoreFragment.class).getView();
        // scrolled to the row, as the driver does for rows below the screen
        ListView list = more.findViewById(R.id.more_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((com.talvario.drivewell.app.MoreFragment.MoreItem) list.getItemAtPosition(i)).text)) {
                list.setSelection(i);
            }
        }
        tap(more, title);
    }

    private static TabLayout.Tab moreTab(TabLayout tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().contains("More")) return tabs.getTabAt(i);
        }
        return null;
    }

    /** The driver left the app and opens a driveright:// link (e.g. in an email); the activity it opens. */
    static FragmentActivity openLink(FragmentActivity current, String link) throws Exception {
        App.controller(current).pause().stop().destroy();
        return (FragmentActivity) App.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(current, current.getClass().getName()));
    }

    /** Taps the visible view showing exactly this text (or its clickable parent), once it shows. */
    static void tap(View root, String text) throws Exception {
        App.waitFor(text, () -> withText(root, text) != null);
        View v = withText(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps a button as a finger does: only when it is enabled. */
    static void press(View button) {
        if (!button.isEnabled()) throw new AssertionError("not enabled: " + button);
        button.performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitForText(View root, int id, String expected) throws Exception {
        App.waitFor(expected, () -> expected.equals(text(root, id)));
    }

    /** The visible view showing exactly this text, or null (App.withText, which the dialogs' wait uses too). */
    static TextView withText(View root, String text) {
        return App.withText(root, text);
    }
}
