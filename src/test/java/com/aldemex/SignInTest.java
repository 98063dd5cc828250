/*
 * Drives the sign-in screens the way a user would: each test opens an activity, types into its
 * fields and clicks, then waits on a Callable<Boolean> condition (an error on a field, a toast, a
 * step becoming visible) or checks which activity was started next. Accounts, mails and server
 * calls come from the AppTestCase helpers peer, logIn, lastMail and Peer.call, so a test can
 * compare the user the app stored with what the server holds. Two pieces of process-wide state are
 * reset around every test: RegistrationActivity.status before it, so registration opens at its
 * first step, and the default and stored locale after it, so a language switch does not leak into
 * the next test.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.User;
import com.chaos.view.PinView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, language, sign-up, PIN, forgotten and changed password. */
public class SignInTest extends AppTestCase {

    @Before
    public void registrationFromItsFirstStep() {
        // RegistrationActivity.status is static, so a step reached in one test would otherwise be
        // where the next test's registration screen opens.
        RegistrationActivity.status = 0;
    }

    @After
    public void englishAgain() {
        // Locale.setDefault changes the whole JVM, and the stored KEY_LOCALE could be applied
        // again by later screens, so both are undone; commit writes the preference synchronously,
        // before the next test starts.
        Locale.setDefault(Locale.ENGLISH);
        TelefonApplication.getSettings(RuntimeEnvironment.getApplication()).edit()
                .remove(KeyValues.KEY_LOCALE).commit();
    }

    /**
     * The condition holds once the field's error is exactly the text of string resource id; while
     * no error is set it reads as false instead of throwing.
     */
    private static Callable<Boolean> error(final EditText field, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getError() != null && string(id).equals(field.getError().toString());
            }
        };
    }

    /**
     * Takes the first run of four or more digits in the newest mail to email, so a body like "Your
     * code is 48213" gives "48213"; if the body has no such run, group() throws
     * IllegalStateException and the test fails there.
     */
    private static String pin(String email) {
        Matcher m = Pattern.compile("\\d{4,}").matcher(lastMail(email).body);
        m.find();
        return m.group();
    }

    @Test
    public void startRoutesByTheStoredState() throws Exception {
        Peer me = peer("Starter");
        SplashActivity splash = open(SplashActivity.class);
        // With no stored user, the splash screen goes to login.
        assertNotNull(nextStarted(LoginActivity.class));
        User step2 = new User();
        step2.setEmail(me.email);
        // With completeStep 2 stored, the splash screen resumes registration, which must show the
        // password step.
        step2.setCompleteStep(2);
        Utils.updateGlobalUser(splash, step2);
        open(SplashActivity.class);
        RegistrationActivity registration = openNext(RegistrationActivity.class);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.llPasswordConfirmation).getVisibility());
        // Step 3 stored before any log-in leads to login again.
        step2.setCompleteStep(3);
        Utils.updateGlobalUser(splash, step2);
        open(SplashActivity.class);
        assertNotNull(nextStarted(LoginActivity.class));

        logIn(me);
        // The name is changed on the server only, so reading "Renamed" afterwards shows that the
        // splash screen refreshed the stored user from the server.
        me.call("POST", "user/details", Peer.json("name", "Renamed"));
        open(SplashActivity.class);
        // The default passed here is true, so the assertion only passes when isDBReset was sent
        // explicitly as false.
        assertEquals(false, nextStarted(HomeActivity.class).getBooleanExtra("isDBReset", true));
        assertEquals("Renamed", Utils.getGlobalUser(splash).getName());
    }

    @Test
    public void logInPicksTheActiveNumberWhenThereAreTwo() throws Exception {
        Peer me = peer("Twice");
        // buyNumber gives the account a second virtual number, which is index 1 in
        // virtual_numbers.
        me.buyNumber();
        JsonObject second = me.user.getAsJsonArray("virtual_numbers").get(1).getAsJsonObject();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etEmail, me.email);
        type(login, R.id.etPassword, me.password);
        click(login, R.id.btnLogIn);
        waitUntil("the number picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list position 1, the second number; the stored user must then hold that number at
        // index 0, and the server must mark it is_default.
        picker.getListView().performItemClick(null, 1, 1);
        // Here the default passed is false, so isDBReset must have been sent explicitly as true
        // after a number was chosen.
        assertEquals(true, nextStarted(HomeActivity.class).getBooleanExtra("isDBReset", false));
        assertEquals(second.get("number").getAsString(), Utils.getGlobalUser(login).getVirtual_numbers().get(0).getNumber());
        assertEquals(true, me.call("GET", "numbers", null).getAsJsonArray("data").get(1).getAsJsonObject()
                .get("is_default").getAsBoolean());
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordsAndUnknownUsers() throws Exception {
        Peer me = peer("Careful");
        LoginActivity login = open(LoginActivity.class);
        EditText email = (EditText) login.findViewById(R.id.etEmail);
        EditText password = (EditText) login.findViewById(R.id.etPassword);
        click(login, R.id.btnLogIn);
        waitUntil("empty e-mail error", error(email, R.string.empty_email_field));
        type(login, R.id.etEmail, me.email);
        click(login, R.id.btnLogIn);
        waitUntil("empty password error", error(password, R.string.empty_password_field));

        // The e-mail field still holds the real address, so only the password is wrong.
        type(login, R.id.etPassword, "wrong-password");
        click(login, R.id.btnLogIn);
        waitUntil("wrong password toast", toast(R.string.invalid_authenticate));

        // The wrong password stays in the field; nanoTime makes the address new on each run.
        type(login, R.id.etEmail, "nobody." + System.nanoTime() + "@test.org");
        click(login, R.id.btnLogIn);
        waitUntil("unknown user toast", toast(R.string.user_not_exist));
    }

    @Test
    public void theLanguageSwitchIsStoredAndApplied() {
        LoginActivity login = open(LoginActivity.class);
        // The first click from English switches to ar and recreates the screen, so the test waits
        // on the default locale rather than on a view.
        click(login, R.id.tvLanguage);
        waitUntil("recreation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "ar".equals(Locale.getDefault().getLanguage());
            }
        });
        assertEquals("ar", TelefonApplication.getSettings(login).getString(KeyValues.LOCALE, null));
        // A newly opened activity must take the stored locale into its resources configuration.
        LoginActivity again = open(LoginActivity.class);
        assertEquals("ar", again.getResources().getConfiguration().locale.getLanguage());
        click(again, R.id.tvLanguage);
        // KEY_LOCALE and LOCALE are the same key, so the second click must store en under it.
        assertEquals("en", TelefonApplication.getSettings(login).getString(KeyValues.KEY_LOCALE, null));
    }

    @Test
    public void signUpGoesFromEmailToPinToPasswordToNameToHome() throws Exception {
        String email = "newcomer." + System.nanoTime() + "@test.org";
        RegistrationActivity registration = open(RegistrationActivity.class);
        // Both steps belong to the one activity and are shown in turn, so the test waits on their
        // visibility.
        final View pinStep = registration.findViewById(R.id.llValidateNumber);
        final View passwordStep = registration.findViewById(R.id.llPasswordConfirmation);
        type(registration, R.id.etEmail, email);
        click(registration, R.id.btnNext);
        waitUntil("the PIN step", visible(pinStep));
        ((PinView) registration.findViewById(R.id.pinView)).setText(pin(email));
        click(registration, R.id.btnNext);
        waitUntil("the password step", visible(passwordStep));
        type(registration, R.id.etPassword, "secret12");
        type(registration, R.id.etConfirmPassword, "secret12");
        click(registration, R.id.btnNext);

        UserDetailsActivity details = openNext(UserDetailsActivity.class);
        // A picked file that is no picture (a device's decoder gives null) is passed over.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Both permissions are granted up front, so tapping the avatar reaches the source dialog
        // rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        click(details, R.id.civUserImage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A .jpg file holding plain text is returned as the picker's result; with invalid data
        // disallowed it decodes to null, and sign-up must still go on.
        File junk = new File(details.getCacheDir(), "junk.jpg");
        Files.write(junk.toPath(), "no picture".getBytes());
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        type(details, R.id.etName, "Newcomer");
        click(details, R.id.btnNext);
        assertEquals(true, nextStarted(HomeActivity.class).getBooleanExtra("isDBReset", false));
        User user = Utils.getGlobalUser(details);
        assertEquals("Newcomer", user.getName());
        // The new account's first virtual number is expected to be eight characters long.
        assertEquals(8, user.getVirtual_numbers().get(0).getNumber().length());
        assertNotEquals("", Utils.getAccessToken(details));
    }

    @Test
    public void signUpRefusesEmptyOrTakenEmailWrongPinAndDifferentPasswords() throws Exception {
        Peer taken = peer("Taken");
        RegistrationActivity registration = open(RegistrationActivity.class);
        EditText email = (EditText) registration.findViewById(R.id.etEmail);
        click(registration, R.id.btnNext);
        waitUntil("empty e-mail error", error(email, R.string.empty_email_field));
        type(registration, R.id.etEmail, taken.email);
        click(registration, R.id.btnNext);
        // The same field must show email_exists for an address another peer already uses.
        waitUntil("taken e-mail error", error(email, R.string.email_exists));

        // A new address gets past the e-mail step and reaches the PIN step.
        String address = "second." + System.nanoTime() + "@test.org";
        type(registration, R.id.etEmail, address);
        click(registration, R.id.btnNext);
        waitUntil("the PIN step", visible(registration.findViewById(R.id.llValidateNumber)));
        ((PinView) registration.findViewById(R.id.pinView)).setText(pin(address).equals("0000") ? "1111" : "0000");
        // The PIN set just above is 0000, or 1111 when the mailed PIN is itself 0000, so it never
        // matches the real one.
        click(registration, R.id.btnNext);
        waitUntil("wrong PIN toast", toast(R.string.invalid_code));

        ((PinView) registration.findViewById(R.id.pinView)).setText(pin(address));
        click(registration, R.id.btnNext);
        waitUntil("the password step", visible(registration.findViewById(R.id.llPasswordConfirmation)));
        type(registration, R.id.etPassword, "secret12");
        // Passwords that differ in one character must be refused, with the error on the first
        // password field.
        type(registration, R.id.etConfirmPassword, "secret13");
        click(registration, R.id.btnNext);
        waitUntil("password mismatch error", error((EditText) registration.findViewById(R.id.etPassword),
                R.string.mismatch_password_fields));
    }

    @Test
    public void aNewPinCanBeAskedForAndOnlyItWorks() throws Exception {
        String email = "repin." + System.nanoTime() + "@test.org";
        RegistrationActivity registration = open(RegistrationActivity.class);
        type(registration, R.id.etEmail, email);
        click(registration, R.id.btnNext);
        waitUntil("the PIN step", visible(registration.findViewById(R.id.llValidateNumber)));
        // The first PIN mail's body is kept so the wait below can tell when a new mail has
        // arrived.
        final String first = lastMail(email).body;
        click(registration, R.id.tvPinReset);
        waitUntil("the reset dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The ProgressDialog shown while the request runs is excluded; the condition holds
                // only once another dialog is showing and the newest mail body differs from the
                // first.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                        && !lastMail(email).body.equals(first);
            }
        });
        ((PinView) registration.findViewById(R.id.pinView)).setText(pin(email));
        // The PIN from the newest mail must take registration on to the password step.
        click(registration, R.id.btnNext);
        waitUntil("the password step", visible(registration.findViewById(R.id.llPasswordConfirmation)));
    }

    @Test
    public void forgotPasswordMailsKnownUsersAndRefusesUnknownOnes() throws Exception {
        Peer me = peer("Forgetful");
        ForgotPassword screen = open(ForgotPassword.class);
        // An address made new with nanoTime must be refused as an unknown user.
        type(screen, R.id.etEmail, "ghost." + System.nanoTime() + "@test.org");
        click(screen, R.id.btnSend);
        waitUntil("unknown user toast", toast(R.string.user_not_exist));
        type(screen, R.id.etEmail, me.email);
        click(screen, R.id.btnSend);
        waitUntil("mail sent toast", toast(R.string.forgot_password_email_sent));
        assertEquals(me.email, lastMail(me.email).to);
        // Only checks that the subject contains "password", ignoring case.
        assertNotEquals(-1, lastMail(me.email).subject.toLowerCase().indexOf("password"));
    }

    @Test
    public void changePasswordChecksTheCurrentOneAndTheNewOneLogsIn() throws Exception {
        Peer me = peer("Changer");
        logIn(me);
        ChangePassword screen = open(ChangePassword.class);
        EditText old = (EditText) screen.findViewById(R.id.etOldPW);
        // All three fields are filled and the new passwords match, so the only possible error is
        // the one for the current password.
        type(screen, R.id.etOldPW, "not-it");
        type(screen, R.id.etNewPW, "fresh123");
        type(screen, R.id.etConfirmPW, "fresh123");
        click(screen, R.id.btnSave);
        waitUntil("wrong current password error", error(old, R.string.invalid_current_password));
        // The new-password fields keep fresh123; only the current password is corrected.
        type(screen, R.id.etOldPW, me.password);
        click(screen, R.id.btnSave);
        waitUntil("success toast", toast(R.string.success_update));

        // Tokens are cleared, so the login screen must sign in again and accept the new password.
        Utils.clearTokens(screen);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etEmail, me.email);
        type(login, R.id.etPassword, "fresh123");
        click(login, R.id.btnLogIn);
        assertNotNull(nextStarted(HomeActivity.class));
    }

    /**
     * Polling condition that holds once the activity has made the given step layout VISIBLE.
     */
    private static Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }
}
