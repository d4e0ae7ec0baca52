package com.talvario.drivewell.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.EditProfileFragment;
import com.talvario.drivewell.app.ProfileFragment;
import com.talvario.drivewell.app.ProvideEmailFragment;
import com.talvario.drivewell.app.ProvideMobileNumberFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.talvario.drivewell.jobs.AccountScreens.press;
import static com.talvario.drivewell.jobs.AccountScreens.text;
import static com.talvario.drivewell.jobs.AccountScreens.waitForText;
import static com.talvario.drivewell.jobs.AccountScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-19: the driver's profile, editing it, the profile photo, the email and mobile prompts. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class ProfileJobTest {

    /** Job 16: the profile shows what get_profile returns (the flavour formats the mobile number) and the badges. */
    @Test
    public void profileShowsTheAccountAndItsBadges() throws Exception {
        Trips.upload("5553000001", Trips.drive("profile-1", Trips.today(), 600, 50));
        Trips.post("5553000001", "/mobile/v3/update_profile",
                "{\"username\":\"maria3000001\",\"email\":\"maria3000001@example.com\"}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000001");

        View profile = openProfile(dwApp).getView();
        waitForText(profile, R.id.profile_username, "maria3000001");
        assertEquals("maria3000001@example.com\n(555) 300-0001", text(profile, R.id.profile_description));
        App.waitFor("badges", () -> withText(profile, "Ten trips") != null);
        assertEquals(100, badgeProgress(profile, "First trip"));
        assertEquals(10, badgeProgress(profile, "Ten trips"));
    }

    /** Job 17: the edited username, mobile number and email are saved (update_profile); get_profile returns them. */
    @Test
    public void editedProfileIsSavedAndReturnedByGetProfile() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000002");
        EditProfileFragment edit = openEditProfile(dwApp);
        assertEquals("5553000002", field(edit, "Mobile number").getText().toString());

        field(edit, "Username").setText("newname3000002");
        field(edit, "Mobile number").setText("5553000102");
        field(edit, "Email").setText("d3000002@example.com");
        press(App.view(edit, R.id.saveProfileLayout));
        App.waitFor("saved", () -> App.view(edit, R.id.successMessage).isShown());

        dwApp.onBackPressed();
        View profile = App.waitForFragment(dwApp, ProfileFragment.class).getView();
        waitForText(profile, R.id.profile_username, "newname3000002");
        assertEquals("d3000002@example.com\n(555) 300-0102", text(profile, R.id.profile_description));
    }

    /** Job 17: input the code checks (an invalid email, a short number) leaves Save off. */
    @Test
    public void editProfileKeepsSaveOffForInputItRefuses() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000003");
        EditProfileFragment edit = openEditProfile(dwApp);
        View save = App.view(edit, R.id.saveProfileLayout);

        field(edit, "Email").setText("d3000003@example");
        assertFalse(save.isEnabled());
        field(edit, "Email").setText("d3000003@example.com");
        assertTrue(save.isEnabled());
        field(edit, "Mobile number").setText("555300");
        assertFalse(save.isEnabled());
    }

    /** Job 17: a username the server refuses (taken) is shown with the code's message for that error code. */
    @Test
    public void editProfileShowsTheServersRefusal() throws Exception {
        Trips.post("5553000014", "/mobile/v3/update_profile", "{\"username\":\"taken3000004\"}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000004");
        EditProfileFragment edit = openEditProfile(dwApp);

        field(edit, "Username").setText("taken3000004");
        press(App.view(edit, R.id.saveProfileLayout));
        App.waitFor("error", () -> App.view(edit, R.id.errorSummaryLayout).isShown());
        assertEquals("This username is already taken. Please choose another one.",
                text(edit.getView(), R.id.errorSummaryTextView));
        assertFalse(App.view(edit, R.id.successMessage).isShown());
    }

    /**
     * Job 18: a photo from the camera is sent as the code encodes it (PNG, Base64) with update_profile; the
     * photo_url that comes back is loaded.
     */
    @Test
    public void profilePhotoFromTheCameraIsUploaded() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000005");
        EditProfileFragment edit = openEditProfile(dwApp);

        // "Take a photo"; the camera app writes its picture where the app asked it to
        shadowOf(photoSources(dwApp, edit)).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(dwApp).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(dwApp.getExternalCacheDir(), output.getLastPathSegment()));
        int mark = StubServer.mark();
        shadowOf(dwApp).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        App.waitFor("photo stored", () -> !StubServer.since(mark, "PHOTO ").isEmpty());
        String url = StubServer.since(mark, "PHOTO ").get(0).replaceAll(".* ", "");
        assertTrue(StubServer.since(mark, "PHOTO ").get(0).contains(" 64x48 "));
        String path = Uri.parse(url).getPath();
        App.waitFor("photo_url loaded", () -> !StubServer.since(mark, "GET " + path + " 200").isEmpty());
    }

    /** Job 18: a gallery photo whose uri can't be looked up (no cursor) leaves the edit screen working. */
    @Test
    public void galleryPhotoWhoseUriCantBeLookedUpDoesNotCrash() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000007");
        EditProfileFragment edit = openEditProfile(dwApp);

        // "Choose from gallery"; a photos app answers with its own uri, which no provider here can look up
        shadowOf(photoSources(dwApp, edit)).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(dwApp).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(dwApp).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.google.android.apps.photos.contentprovider/-1/1/"
                        + "content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F31/ORIGINAL/NONE/1203")));

        App.idle();
        assertTrue(App.view(edit, R.id.saveProfileLayout).isShown());
    }

    /** Job 19: the email and the mobile number prompts save through update_profile and go on to the tabs. */
    @Test
    public void provideEmailAndMobileSaveAndMoveOn() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000006");

        dwApp = AccountScreens.openLink(dwApp, "driveright://open?view=email");
        ProvideEmailFragment email = App.waitForFragment(dwApp, ProvideEmailFragment.class);
        View emailButton = App.view(email, R.id.standardButtonLayout);
        email.mEmailEditText.setText("d3000006@example");
        assertFalse(emailButton.isEnabled());
        email.mEmailEditText.setText("d3000006@example.com");
        press(emailButton);
        App.waitForFragment(dwApp, TabFragment.class);

        dwApp = AccountScreens.openLink(dwApp, "driveright://open?view=mobile");
        ProvideMobileNumberFragment mobile = App.waitForFragment(dwApp, ProvideMobileNumberFragment.class);
        mobile.mEmailEditText.setText("555 300 0106");
        press(App.view(mobile, R.id.standardButtonLayout));
        App.waitForFragment(dwApp, TabFragment.class);

        View profile = openProfile(dwApp).getView();
        waitForText(profile, R.id.profile_description, "d3000006@example.com\n(555) 300-0106");
    }

    private static ProfileFragment openProfile(FragmentActivity dwApp) throws Exception {
        AccountScreens.more(dwApp, "Profile");
        return App.waitForFragment(dwApp, ProfileFragment.class);
    }

    /** Profile, then its header: the edit screen, once it shows the profile. */
    private static EditProfileFragment openEditProfile(FragmentActivity dwApp) throws Exception {
        App.view(openProfile(dwApp), R.id.profile_header).performClick();
        EditProfileFragment edit = App.waitForFragment(dwApp, EditProfileFragment.class);
        App.waitFor("profile fields", () -> field(edit, "Mobile number").length() > 0);
        return edit;
    }

    /** The photo asks for storage access; the driver allows it and gets the dialog with the photo's sources. */
    private static android.app.AlertDialog photoSources(FragmentActivity dwApp, EditProfileFragment edit) throws Exception {
        App.view(edit, R.id.registerProfilePhotoImageView).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(dwApp).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(dwApp.getApplication()).grantPermissions(asked.requestedPermissions);
        dwApp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (android.app.AlertDialog) App.waitForDialog("Take a photo");
    }

    /** The text field of the edit-profile row with this label. */
    private static EditText field(EditProfileFragment edit, String label) {
        View row = withText(edit.getView(), label);
        while (row.getId() != R.id.profile_row) row = (View) row.getParent();
        return row.findViewById(R.id.profileRowEditText);
    }

    private static int badgeProgress(View profile, String title) {
        View item = withText(profile, title);
        while (item.findViewById(R.id.badge_progressbar_bar) == null) item = (View) item.getParent();
        return ((ProgressBar) item.findViewById(R.id.badge_progressbar_bar)).getProgress();
    }
}
