package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FaqItem;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.ContestInfoFragment;
import com.talvario.drivewell.app.FAQFragment;
import com.talvario.drivewell.app.HelpFragment;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.talvario.drivewell.jobs.AccountScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 57: help, FAQ, terms, contest information and writing to support. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class HelpJobTest {

    /** Job 57: Help, "Contact us": the message goes to email_support and the app confirms it. */
    @Test
    public void messageToSupportIsSentAndConfirmed() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000020");
        HelpFragment help = openHelp(dwApp);
        assertEquals("Questions? Call us at (800) 555-0100.", text(help.getView(), R.id.contactUsDescription));

        App.view(help, R.id.emailUsButton).performClick();
        ContactUsByEmailFragment contact = App.waitForFragment(dwApp, ContactUsByEmailFragment.class);
        contact.emailBodyTextView.setText("My trip from Monday is missing.");
        int mark = StubServer.mark();
        shadowOf(dwApp).clickMenuItem(R.id.menu_send_message);

        AlertDialog confirmation = (AlertDialog) App.waitForDialog("Message sent");
        assertEquals(1, StubServer.since(mark, "POST /mobile/v3/email_support 200").size());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitForFragment(dwApp, HelpFragment.class);
    }

    /** Job 57: an empty message is not sent; the code's warning asks for one. */
    @Test
    public void emptyMessageIsRefused() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000021");
        App.view(openHelp(dwApp), R.id.emailUsButton).performClick();
        App.waitForFragment(dwApp, ContactUsByEmailFragment.class);
        int mark = StubServer.mark();

        shadowOf(dwApp).clickMenuItem(R.id.menu_send_message);
        App.idle();
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.since(mark, "POST /mobile/v3/email_support").size());
    }

    /**
     * Job 57: the FAQ lists its questions and shows the answer from the marketing materials; the terms show
     * the account's terms; a contest link shows the contest text over the app's assets; Help's FAQ button opens
     * the FAQ_LINK page.
     */
    @Test
    public void faqTermsAndContestShowTheirTexts() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000022");

        App.view(openHelp(dwApp), R.id.faqButton).performClick();
        Intent faqPage = shadowOf(dwApp).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/pages/faq.html", faqPage.getDataString());
        dwApp.onBackPressed();

        AccountScreens.more(dwApp, "FAQ");
        FAQFragment faq = App.waitForFragment(dwApp, FAQFragment.class);
        pick(faq.mFaqList, "How is my privacy protected?");
        FAQFragment.FaqItemFragment answer = App.waitForFragment(dwApp, FAQFragment.FaqItemFragment.class);
        assertEquals("Your trips are used only to compute your driving scores.", loaded(answer.getView(), R.id.faqWebView).data);
        dwApp.onBackPressed();
        dwApp.onBackPressed();

        AccountScreens.more(dwApp, "Terms and conditions");
        TermsAndConditionsViewFragment terms = App.waitForFragment(dwApp, TermsAndConditionsViewFragment.class);
        WebView termsView = terms.getView().findViewById(R.id.termsWebView);
        assertEquals("http://127.0.0.1:18080/pages/terms.html", shadowOf(termsView).getLastLoadedUrl());

        dwApp = AccountScreens.openLink(dwApp, "driveright://open?view=contest");
        ContestInfoFragment contest = App.waitForFragment(dwApp, ContestInfoFragment.class);
        ShadowWebView.LoadDataWithBaseURL page = loaded(contest.getView(), R.id.contestInfoWebView);
        assertEquals("<html>Drive well and win!</html>", page.data);
        assertEquals("file:///android_asset/", page.baseUrl);
    }

    /** Scrolls the FAQ list to the question and taps its row. */
    private static void pick(ListView list, String question) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (question.equals(((FaqItem) list.getItemAtPosition(i)).title)) {
                list.setSelection(i);
                final int position = i;
                App.waitFor(question, () -> list.getFirstVisiblePosition() <= position
                        && position <= list.getLastVisiblePosition());
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no question " + question);
    }

    /** Job 57: the rating question that Help's "Rate the app" asks stays up when the phone turns. */
    @Test
    public void ratingQuestionSurvivesARotation() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000024");
        App.view(openHelp(dwApp), R.id.rateAppButton).performClick();
        App.waitForDialog(dwApp.getString(R.string.rate_enjoy_dialog));
        App.controller(dwApp).recreate(); // the phone turns
        App.idle();
        assertTrue(((android.app.DialogFragment) App.controller(dwApp).get().getFragmentManager()
                .findFragmentByTag("RatingDialog")).getDialog().isShowing());
    }

    private static HelpFragment openHelp(FragmentActivity dwApp) throws Exception {
        AccountScreens.more(dwApp, "Help");
        return App.waitForFragment(dwApp, HelpFragment.class);
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(View screen, int id) throws Exception {
        WebView view = screen.findViewById(id);
        App.waitFor("page", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL();
    }
}
