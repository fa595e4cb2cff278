/*
 * Integration tests that run LoginActivity and ZipperActivity against a ZipperServer over real
 * HTTP on localhost. Before each test, the server is built over a temporary media folder holding a
 * photo and a video for the account MOBILE. After each test, the server is stopped so the next one
 * can bind port 8080 again. Replies reach the activities only when the main looper is idled, so
 * each step after a click goes through waitFor. zipperScreen chains sign-in, the intent
 * LoginActivity starts and the ZipperActivity built from it.
 */
package com.renratro.android.mobilerecovery.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zipper.ZipperServer;

/** Sign-in and the zipper screen against the Zipper server stand-in, on the app's port. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndZipperTest {
    /**
     * Used as the account's userid, so it is also the endpoint id and the name of the media
     * subfolder the server lists.
     */
    static final String MOBILE = "5551234567";

    @Rule public TemporaryFolder media = new TemporaryFolder();
    ZipperServer server;
    File uploads;

    @Before
    public void startServer() throws Exception {
        uploads = media.newFolder(MOBILE);
        upload("photo.jpg", 3_500_000);
        upload("video.mp4", 12_500_000);
        server = new ZipperServer(8080, new File("stubs/accounts.json"), media.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void upload(String name, long size) throws IOException {
        // setLength gives a file of the wanted size without writing data; a zero length makes the
        // server list the file as missing.
        try (RandomAccessFile file = new RandomAccessFile(new File(uploads, name), "rw")) {
            file.setLength(size);
        }
    }

    /** Runs the main looper, where Retrofit posts its callbacks, until done or ten seconds pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives the HTTP threads real time to work, and idleFor then runs the
            // callbacks they posted. It also advances the looper clock, so delayed UI work runs as
            // well.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static LoginActivity signIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.editTextMobileNumber.setText(MOBILE);
        login.editTextPassword.setText(password);
        login.btnLoginSignIn.performClick();
        return login;
    }

    /** Signs in and opens the zipper screen that the login starts, once its status has loaded. */
    static ActivityController<ZipperActivity> zipperScreen() throws InterruptedException {
        LoginActivity login = signIn("secret");
        // Finishing marks a successful sign-in; a refused one leaves the login screen open.
        waitFor(login::isFinishing);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here. ZipperActivity is then built from it with whatever extras the login added.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(ZipperActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ZipperActivity> controller = Robolectric.buildActivity(ZipperActivity.class, started).setup();
        ZipperActivity zipper = controller.get();
        waitFor(() -> zipper.progressBar.getVisibility() == View.INVISIBLE);
        return controller;
    }

    @Test
    public void signInSavesTheSessionAndOpensTheZipperScreen() throws Exception {
        LoginActivity login = signIn("secret");
        waitFor(login::isFinishing);
        assertEquals(ZipperActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MOBILE, Application.getEndpointId(login));
        assertEquals("user@example.com", Application.getEmailAddress(login));
        // The server makes a new random token on each sign-in, so only its presence is checked.
        assertFalse(Application.getAuthToken(login).isEmpty());
    }

    @Test
    public void refusedSignInSaysWhyAndStopsTheSpinner() throws Exception {
        LoginActivity login = signIn("wrong");
        waitFor(() -> login.textError.getVisibility() == View.VISIBLE);
        assertEquals("Invalid Login. Please try again.", login.textError.getText().toString());
        assertEquals(View.INVISIBLE, login.progressBar.getVisibility());
        assertFalse(login.isFinishing());

        // With the server stopped, the second sign-in cannot connect, and the expected text
        // becomes the server-problem message.
        server.stop();
        login.editTextPassword.performClick();
        login.btnLoginSignIn.performClick();
        waitFor(() -> login.textError.getVisibility() == View.VISIBLE);
        assertEquals("There's a problem with our servers, please try again later.", login.textError.getText().toString());
        assertEquals(View.INVISIBLE, login.progressBar.getVisibility());
    }

    @Test
    public void statusShowsTheSizesAndMissingFilesOnEachResume() throws Exception {
        ActivityController<ZipperActivity> controller = zipperScreen();
        ZipperActivity zipper = controller.get();
        assertEquals(View.VISIBLE, zipper.layoutPrompt.getVisibility());
        assertEquals("3Mb Photos", zipper.textPhotoSize.getText().toString());
        assertEquals("12Mb Videos", zipper.textVideoSize.getText().toString());
        assertEquals(View.GONE, zipper.textZippedError.getVisibility());

        // The server lists a zero-length upload as missing, and pausing then resuming makes the
        // screen load the status again.
        upload("broken.jpg", 0);
        controller.pause().resume();
        waitFor(() -> zipper.textZippedError.getVisibility() == View.VISIBLE);
        assertTrue(zipper.textZippedError.getText().toString().startsWith("Something went wrong with 1 of your files"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, zipper.layoutPrompt.getVisibility());
    }

    @Test
    public void startZippingWritesTheZipAndNotifiesTheSavedEmail() throws Exception {
        ZipperActivity zipper = zipperScreen().get();
        zipper.btnStartZipping.performClick();
        waitFor(() -> zipper.layoutNotify.getVisibility() == View.VISIBLE && zipper.layoutPrompt.getVisibility() == View.GONE);
        // The server mails only once the zip is done and a notify address has been posted. A
        // message here therefore shows that the app posted the saved address without the test
        // clicking notify.
        waitFor(() -> !server.outbox.isEmpty());
        assertTrue(server.outbox.get(0).startsWith("To: user@example.com\n"));
        try (ZipFile zip = new ZipFile(server.zipFile(MOBILE))) {
            // The full byte count shows that the upload was copied whole into the zip.
            assertEquals(12_500_000, zip.getEntry("video.mp4").getSize());
        }
    }

    @Test
    public void notifyMeSavesAndShowsTheNewAddress() throws Exception {
        ZipperActivity zipper = zipperScreen().get();
        zipper.btnStartZipping.performClick();
        waitFor(() -> zipper.layoutNotify.getVisibility() == View.VISIBLE);

        zipper.btnUpdateEmailAddress.performClick();
        assertEquals(View.VISIBLE, zipper.editEmail.getVisibility());
        assertEquals(View.VISIBLE, zipper.btnNotifyMe.getVisibility());
        zipper.editEmail.setText("new@example.com");
        zipper.btnNotifyMe.performClick();
        // Read without waiting, so the address is saved as soon as the button is clicked.
        assertEquals("new@example.com", Application.getEmailAddress(zipper));
        assertEquals("We'll send you and email at new@example.com", zipper.textSub1.getText().toString());
        assertEquals(View.GONE, zipper.editEmail.getVisibility());
    }

    @Test
    public void completedZipShowsTheReadyLayoutOnTheNextResume() throws Exception {
        ActivityController<ZipperActivity> controller = zipperScreen();
        ZipperActivity zipper = controller.get();
        zipper.btnStartZipping.performClick();
        // A message in the outbox means the server already marks this account's zip as complete,
        // so the status fetched on the next resume reflects it.
        waitFor(() -> !server.outbox.isEmpty());

        controller.pause().resume();
        waitFor(() -> zipper.layoutReady.getVisibility() == View.VISIBLE && zipper.layoutNotify.getVisibility() == View.GONE);
        assertEquals(View.GONE, zipper.layoutPrompt.getVisibility());
    }
}
