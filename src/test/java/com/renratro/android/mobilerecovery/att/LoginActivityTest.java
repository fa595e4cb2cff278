/*
 * Robolectric tests of the login screen's panels and error text, driving its views through
 * package-visible fields. Before each test, launch resolves the app's launcher intent, checks that
 * it names LoginActivity and brings up a fresh activity, so no state carries over between tests.
 * Panel switches are checked with click, which idles the main looper after clicking, followed by
 * assertShows. Toast checks read only the most recent toast.
 */
package com.renratro.android.mobilerecovery.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    LoginActivity login;

    @Before
    public void launch() {
        // The fully qualified name is needed because Application alone means the app's own class
        // in this package, as used in startsWithTheLoginFormOnly.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views exist before any test touches them.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Clicks a button and lets its crossfade run to the end. */
    static void click(View view) {
        view.performClick();
        // The main looper is paused under Robolectric, so posted and delayed work runs only when
        // idled; one second covers an animation only if it is shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each hidden view must be GONE, not INVISIBLE; with no hidden views, only the first view is
     * checked.
     */
    static void assertShows(View showing, View... hidden) {
        assertEquals(View.VISIBLE, showing.getVisibility());
        for (View view : hidden) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void startsWithTheLoginFormOnly() {
        // Application here is the app's own subclass, so this checks that the application class it
        // names was the one created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertShows(login.layoutLogin, login.layoutForgot, login.layoutEnterOtp, login.layoutChangePassword);
        assertEquals(View.INVISIBLE, login.textError.getVisibility());
    }

    @Test
    public void errorHidesWhenAFieldIsClickedOrFocused() {
        // The error is forced visible before each case, so the click and the focus change are each
        // shown to hide it on their own.
        login.textError.setVisibility(View.VISIBLE);
        login.editTextMobileNumber.performClick();
        assertEquals(View.INVISIBLE, login.textError.getVisibility());

        login.textError.setVisibility(View.VISIBLE);
        login.editTextPassword.requestFocus();
        assertEquals(View.INVISIBLE, login.textError.getVisibility());
    }

    @Test
    public void forgotPasswordAsksForATenDigitNumber() {
        click(login.btnLoginForgot);
        assertShows(login.layoutForgot, login.layoutLogin);

        // Nine digits are refused with a toast while the forgot panel stays up; the ten-digit
        // number entered later is accepted.
        login.editTextForgotMobileNumber.setText("555123456");
        click(login.btnForgotSendOtp);
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertShows(login.layoutForgot, login.layoutEnterOtp);

        click(login.btnForgotBackToSignIn);
        assertShows(login.layoutLogin, login.layoutForgot);

        click(login.btnLoginForgot);
        login.editTextForgotMobileNumber.setText("5551234567");
        click(login.btnForgotSendOtp);
        assertShows(login.layoutEnterOtp, login.layoutForgot);
    }

    @Test
    public void otpFormChecksTheCodeResendsAndCancels() {
        click(login.btnLoginForgot);
        login.editTextForgotMobileNumber.setText("5551234567");
        click(login.btnForgotSendOtp);

        login.editOtpSentEnter.setText("12345");
        click(login.btnOtpSentVerify);
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());

        click(login.btnOtpSentResend);
        assertEquals("OTP Sent.", ShadowToast.getTextOfLatestToast());

        click(login.btnOtpCancel);
        assertShows(login.layoutLogin, login.layoutEnterOtp);
    }
}
