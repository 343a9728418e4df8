package com.velrebex.core.ui;

import static com.velrebex.core.AppRun.click;
import static com.velrebex.core.AppRun.type;
import static com.velrebex.core.AppRun.waitFor;
import static com.velrebex.core.AppRun.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestManager;
import com.velrebex.core.service.InstacAppService;
import com.velrebex.core.util.MenuUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import appmodel.Server;

/** The account jobs: start, log in, sign up, auto-login, reset password, join by link, log out, keep the session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Application app;

	@Before
	public void reset() {
		Server.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private static String shown(View root, int id) {
		TextView t = root.findViewById(id);
		// Returns null while the view is hidden, so a hidden error view is not mistaken for empty
		// text; the tests poll until it is not null.
		return t.isShown() ? t.getText().toString() : null;
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert exists or the latest one has been dismissed.
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	private static int count(String request) {
		// Only exact matches count, so one email's logins never include another's.
		return Collections.frequency(Server.log(), request);
	}

	private static JRestManager rest() {
		return JFacade.getInstance().getRestManager();
	}

	@Test
	public void startLoadsCoreBindsServiceAndShowsLogin() {
		InstacAppService service = Robolectric.buildService(InstacAppService.class).create().get();
		// The service's binder is registered with the shadow application so that the activity's
		// bind reaches this instance, which the getService assertion compares against.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InstacAppService.class),
				service.onBind(new Intent(app, InstacAppService.class)));
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// One idle runs the posted work while the splash still shows; moving the clock 1600 ms
		// then lets the chooser appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppRun.fragment(a) instanceof SplashFragment);
		assertTrue(BaseActivity.mCoreLoaded);
		assertTrue(InstacApp.getApplication().isActive());
		assertEquals(service, InstacApp.getApplication().getInstacBinder().getService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		View v = waitForFragment(a, CollapsingChooserFragment.class).getView();
		assertTrue(v.findViewById(R.id.signInEnterButton).isShown());
		assertFalse(rest().isLogged());
	}

	@Test
	public void loginShowsDashboardAndDrawerAndRefusesWrongOrEmpty() {
		LoginActivity a = AppRun.start().get();
		View v = waitForFragment(a, CollapsingChooserFragment.class).getView();
		type(v, R.id.signInMobileEdit, AppRun.EMAIL);
		type(v, R.id.signInPasswordEdit, "takemetotest");
		click(v, R.id.signInEnterButton);
		// The first click logs a single "server" request and clears the password field, so the
		// next click sends an empty password.
		assertEquals("test.service.example", shown(v, R.id.serverAddress));
		assertEquals(1, count("server test.service.example:443"));
		assertEquals("", ((TextView) v.findViewById(R.id.signInPasswordEdit)).getText().toString());
		click(v, R.id.signInEnterButton); // the password field is empty now
		// The empty password is refused on the device with an alert; no login request is logged.
		assertEquals(a.getString(R.string.incorrect_username_password), alert());
		assertEquals(0, count("login agent@example.com"));

		type(v, R.id.signInPasswordEdit, "wrong");
		// With the network off, the coverage alert shows and nothing is sent; once it is back on,
		// the wrong password reaches the server and its error shows in welcomeErrorText.
		AppRun.network(false);
		click(v, R.id.signInEnterButton);
		assertEquals(a.getString(R.string.alert_there_is_no_coverage), alert());
		assertEquals(0, count("login agent@example.com"));
		AppRun.network(true);
		click(v, R.id.signInEnterButton);
		waitFor("error", () -> shown(v, R.id.welcomeErrorText) != null);
		assertEquals("Incorrect email or password.", shown(v, R.id.welcomeErrorText));
		assertFalse(rest().isLogged());

		AppRun.login(a);
		// Two logins: the wrong-password one and the one from AppRun.login.
		assertEquals(2, count("login agent@example.com"));
		View drawer = a.findViewById(R.id.right_drawer);
		assertEquals("Alex Morgan", ((TextView) drawer.findViewById(R.id.nameDrawerText)).getText().toString());
		assertEquals(AppRun.EMAIL, ((TextView) drawer.findViewById(R.id.emailDrawerText)).getText().toString());
		assertTrue(a.isIsLoggedIn());
	}

	/**
	 * Fills in every field; repeat lets the caller give a confirmation that does not match.
	 */
	private static void signUp(View v, String email, String repeat) {
		type(v, R.id.signUpFirstName, "Robin");
		type(v, R.id.signUpLastName, "Hale");
		type(v, R.id.signUpPhoneNumber, "+1 555 0199");
		type(v, R.id.signUpEmail, email);
		type(v, R.id.signUpCompany, "Hale Homes");
		type(v, R.id.signUpPassword, "secret1");
		type(v, R.id.signUpRepeatPassword, repeat);
		click(v, R.id.signUpEnterButton);
	}

	@Test
	public void signUpShowsIntegrationThenExistsOnSecondTry() {
		LoginActivity a = AppRun.start().get();
		View v = waitForFragment(a, CollapsingChooserFragment.class).getView();
		click(v, R.id.signUpHeader);
		// With the form empty, the first-name alert is the first check to fail.
		click(v, R.id.signUpEnterButton);
		assertEquals(a.getString(R.string.please_enter_first_name), alert());
		signUp(v, "Robin@Example.org", "other");
		assertEquals(a.getString(R.string.passwords_do_not_match), alert());
		assertEquals(0, count("signup robin@example.org"));
		signUp(v, "Robin@Example.org", "secret1");
		View i = waitForFragment(a, IntegrationFragment.class).getView();
		assertTrue(Server.log().contains("signup robin@example.org"));
		assertEquals("https://prod.service.example/robin", shown(i, R.id.integrationURL));
		click(i, R.id.integrationNextButton);
		waitForFragment(a, VanityFragment.class);
		assertEquals("Robin Hale", ((TextView) a.findViewById(R.id.nameDrawerText)).getText().toString());

		a.logoutAction(false, true); // as the drawer's Log out does (logoutFromDrawer)
		View again = waitForFragment(a, CollapsingChooserFragment.class).getView();
		click(again, R.id.signUpHeader);
		signUp(again, "robin@example.org", "secret1");
		waitFor("error", () -> shown(again, R.id.welcomeErrorText) != null);
		// The error text joins two strings with a newline.
		assertEquals(a.getString(R.string.account_already_exists) + "\n" + a.getString(R.string.account_creation_failed),
				shown(again, R.id.welcomeErrorText));
	}

	@Test
	public void autoLoginWithStoredPreference() {
		ActivityController<LoginActivity> c = AppRun.start();
		AppRun.login(c.get());
		// The activity is torn down and Server.reset runs again, so the count below sees only the
		// login made by the next start.
		c.pause().stop().destroy();
		Server.reset();

		LoginActivity next = AppRun.start().get();
		waitForFragment(next, VanityFragment.class);
		// The next start logs in from the stored preference, with nothing typed.
		assertEquals(1, count("login agent@example.com"));
		assertTrue(rest().isLogged());
	}

	@Test
	public void resetPasswordConfirmsOrShowsError() {
		LoginActivity a = AppRun.start().get();
		View v = waitForFragment(a, CollapsingChooserFragment.class).getView();
		click(v, R.id.signInForgotPassText);
		View r = waitForFragment(a, ResetFragment.class).getView();
		// An empty email is refused on the device with an alert.
		click(r, R.id.resetEnterButton);
		assertEquals(a.getString(R.string.please_enter_email), alert());

		type(r, R.id.resetEmail, "nobody@example.org");
		click(r, R.id.resetEnterButton);
		// An unknown email shows the reset failure in the reset screen's signUpErrorText.
		waitFor("error", () -> shown(r, R.id.signUpErrorText) != null);
		assertEquals(a.getString(R.string.reset_password_failed), shown(r, R.id.signUpErrorText));

		type(r, R.id.resetEmail, AppRun.EMAIL);
		click(r, R.id.resetEnterButton);
		// Success returns to the chooser with a confirming alert; each email's request is logged
		// once.
		waitForFragment(a, CollapsingChooserFragment.class);
		assertEquals(a.getString(R.string.you_successfully_reset_password), alert());
		assertTrue(count("resetPassword nobody@example.org") == 1 && count("resetPassword agent@example.com") == 1);
	}

	@Test
	public void joinByShortUrlShowsTheAgent() {
		// The two query parameters show up in the log joined by a slash, as "shortUrl
		// realty/alex".
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://join.service.example/?shortUrl=realty&agentUrl=alex"));
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		VanityFragment f = waitForFragment(a, VanityFragment.class);
		AppRun.idle();
		assertEquals(1, count("shortUrl realty/alex"));
		// Joining by link marks the user as a prospect.
		assertTrue(InstacApp.getApplication().isProspect());
		assertTrue(AppRun.texts(f.getView()).toString(), AppRun.texts(f.getView()).contains("Alex Morgan"));
	}

	@Test
	public void joinByTypedLinkThenSwitchByNewLink() {
		ActivityController<LoginActivity> c = AppRun.start();
		AppRun.join(c.get());
		assertEquals(1, count("shortUrl alex"));

		// A link in path form reaches the running activity through newIntent; the log must show
		// the first join, then a logout, then the new join.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://join.service.example/realty/alex")));
		waitFor("joined again", () -> count("shortUrl realty/alex") == 1 && AppRun.fragment(c.get()) instanceof VanityFragment);
		List<String> log = Server.log();
		assertTrue(log.toString(), log.indexOf("shortUrl alex") < log.indexOf("logout") && log.indexOf("logout") < log.indexOf("shortUrl realty/alex"));
	}

	@Test
	public void logoutFromDrawer() {
		LoginActivity a = AppRun.start().get();
		AppRun.login(a);
		ListView drawer = a.findViewById(R.id.right_drawer);
		int row = 1;
		// Rows are compared by their adapter item; the constant is boxed so that equals compares
		// two Integer values.
		while (!Integer.valueOf(MenuUtil.MENU_LOGOUT).equals(drawer.getAdapter().getItem(row)))
			row++;
		drawer.performItemClick(drawer.getChildAt(row), row, row);
		// Moves the clock 300 ms so the delayed confirmation dialog opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(a.getString(R.string.are_you_sure_logout), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		waitForFragment(a, CollapsingChooserFragment.class);
		assertFalse(rest().isLogged());
		assertFalse(a.isIsLoggedIn());
		assertTrue(Server.log().contains("logout"));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		// The default is true, so a missing key fails too: logging out turns auto-login off.
		assertFalse(p.getBoolean("pref_should_autologin", true));
		a.finish();
		// The next start stays on the chooser, and the login count stays at 1, so no auto-login
		// happened.
		waitForFragment(AppRun.start().get(), CollapsingChooserFragment.class);
		assertEquals(1, count("login agent@example.com"));
	}

	@Test
	public void sessionSuspendsResumesAndReconnects() {
		ActivityController<LoginActivity> c = AppRun.start();
		AppRun.login(c.get());
		// Pausing and stopping the activity suspends the session; starting and resuming it logs
		// "resume" and reconnects.
		c.pause().stop();
		AppRun.idle();
		assertEquals(JRestManager.SuspendStatus.SuspendedStatus, rest().getSuspendStatus());
		c.start().resume();
		waitFor("resumed", () -> JFacade.getInstance().getRTCManager().isConnected());
		assertTrue(Server.log().containsAll(Arrays.asList("suspend", "resume")));

		// A drop with code 4000 leads to a logged reconnect.
		Server.dropConnection(4000);
		waitFor("reconnect", () -> Server.log().contains("reconnect") && JFacade.getInstance().getRTCManager().isConnected());

		AppRun.network(false);
		// With the network off, the reconnecting view stays until the network returns, which makes
		// two reconnects in total.
		Server.dropConnection(4000);
		AppRun.idle();
		assertFalse(JFacade.getInstance().getRTCManager().isConnected());
		View reconnecting = c.get().findViewById(R.id.reconnectingViewContainer);
		assertTrue(reconnecting.isShown());
		AppRun.network(true);
		waitFor("reconnected", () -> JFacade.getInstance().getRTCManager().isConnected() && !reconnecting.isShown());
		assertEquals(2, count("reconnect"));

		// Code 4004 leads to a fresh login, the second one this test logs.
		Server.dropConnection(4004);
		waitFor("relogin", () -> count("login agent@example.com") == 2);
		assertTrue(rest().isLogged());
	}
}
