package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Profiles and parental controls, from the start, signed in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {
    static { AppDriver.startBackend(); }

    /**
     * Called again after every UI step, so each assertion reads what the store holds at that
     * moment.
     */
    private static Store.Account viewer() {
        return BackendServer.get().store.byEmail("viewer@example.com");
    }

    @Test
    public void createPickAndEditAProfile() throws Exception {
        AppDriver d = new AppDriver();
        d.onMore("viewer@example.com", "secret123");
        d.click("Viewer");
        assertTrue(d.screen(), d.screen().contains("ManageProfilesFragment") && d.screen().contains("text: Manage profiles"));
        // The last profile icon opens the form for a new profile; after saving, the account has
        // two profiles and the new one sits at index 1.
        d.clickLast("profile_icon");
        d.type("nickname", "Kids");
        d.click("Save profile");
        assertEquals(2, viewer().profiles.size());
        assertEquals("Kids", viewer().profiles.get(1).name);
        d.back();
        d.click("Viewer");
        assertTrue(d.screen(), d.screen().contains("text: Kids"));
        d.click("Manage profiles");
        d.click("Kids");
        assertTrue(d.screen(), d.screen().contains("EditProfileFragment"));
        // The icon URL before the avatar pick, compared after saving to show the chosen avatar was
        // stored.
        String icon = viewer().profiles.get(1).iconUrl;
        d.type("nickname", "Kiddos");
        d.click("Choose avatar");
        d.clickLast("avatar_image");
        d.click("Save profile");
        assertEquals("Kiddos", viewer().profiles.get(1).name);
        assertTrue(icon + " -> " + viewer().profiles.get(1).iconUrl, !icon.equals(viewer().profiles.get(1).iconUrl));
        d.back();
        d.click("Viewer");
        // Picking the first profile leaves the management pages for the landing screen and makes
        // that profile the active one.
        assertEquals(LandingActivity.class, d.current.getClass());
        assertEquals(viewer().profiles.get(0).id, viewer().activeProfileId);
    }

    @Test
    public void anUploadedPictureBecomesTheProfileAvatar() throws Exception {
        // Registers an app for the image-capture action, so the chooser behind "Upload a picture"
        // has a camera to offer.
        AppDriver.installAppFor("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        AppDriver d = new AppDriver();
        d.onMore("viewer@example.com", "secret123");
        d.click("Viewer");
        d.click("Manage profiles");
        d.click("Viewer");
        String icon = viewer().profiles.get(0).iconUrl;
        d.click("Choose avatar");
        d.click("Upload a picture");
        assertEquals(ImageChooserActivity.class, d.current.getClass());
        // the camera picked in the chooser takes a 200x100 picture into the file it is handed
        Intent camera = d.askedForResult().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file the app expects the camera to fill; only its last path segment is used to place
        // the file.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // (into the file behind that Uri: closing a content stream needs java.io opened to Robolectric on this JDK)
        java.io.File file = new java.io.File(d.current.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (OutputStream o = new java.io.FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // RESULT_OK with no data: the picture is in the output file, not in the result intent.
        d.answer(Activity.RESULT_OK, null);
        d.click("Save");
        d.click("Save profile");
        Store.Profile viewer = viewer().profiles.get(0);
        assertNotEquals(icon, viewer.iconUrl);
        byte[] sent = BackendServer.get().store.uploadedImages.get(viewer.iconUrl);
        Bitmap uploaded = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The 200x100 picture reaches the store as 160x80, so the app scales it by 0.8 before
        // upload and keeps the 2:1 shape.
        assertEquals(160, uploaded.getWidth());
        assertEquals(80, uploaded.getHeight());
    }
}
