/*
 * Robolectric tests that log in, then open the side drawer from whichever screen is current, tap a
 * menu row and check the screen or dialog that follows. `open` does the drawer work for every
 * test: it presses the current screen's own menu button (picked by `menuButton`), runs `frames`
 * until the drawer is open, clicks the row whose adapter item equals the menu constant and waits
 * for the drawer to close. Because the choreographer is paused in `logIn`, the drawer only slides
 * while `frames` moves the clock and draws. The avatar test feeds camera output through the file
 * the capture intent names, and a gallery pick through the nested `Media` provider.
 */
package com.velrebex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;
import com.velrebex.core.util.MenuUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import appmodel.Server;

/** The drawer and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * The activity started and logged in before each test; every helper finds its views through
	 * it.
	 */
	private LoginActivity a;

	@Before
	public void logIn() {
		// Reset comes before start and login, so the login and every later `Server.log()` check
		// run against the reset server.
		Server.reset();
		a = AppRun.start().get();
		AppRun.login(a);
		// The drawer slides as the clock moves (settle); idle() alone would run its frames for ever.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Returns the fragment the row opens, or null when `screen` is null, for rows that show a
	 * dialog instead. The scan starts at position 1, so position 0 is never matched; with no
	 * matching row it throws.
	 */
	private <T extends Fragment> T open(int menu, Class<T> screen) {
		AppRun.click(a.findViewById(R.id.fragment), menuButton());
		frames();
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		ListView items = a.findViewById(R.id.right_drawer);
		for (int i = 1; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).equals(menu)) {
				// Adapter positions and child indexes differ once the list scrolls: item 3 with
				// first visible position 1 is child 2.
				View row = items.getChildAt(i - items.getFirstVisiblePosition());
				assertTrue(AppRun.texts(row).contains(MenuUtil.getMenuText(a, menu)));
				items.performItemClick(row, i, items.getItemIdAtPosition(i));
				frames();
				// `isDrawerVisible` is still true while any part of the drawer shows, so this
				// checks the slide-out fully finished within `frames`.
				assertTrue(!drawer.isDrawerVisible(Gravity.LEFT));
				return screen == null ? null : AppRun.waitForFragment(a, screen);
			}
		// Reached only when no row from position 1 to the end equals `menu`.
		throw new AssertionError("no menu item " + menu);
	}

	/** The screen draws its frames for a while: the drawer slides in or out. */
	private void frames() {
		View root = a.getWindow().getDecorView();
		// The bitmap needs a positive width and height, so the window must already be laid out.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Each of the 30 rounds moves the clock through settle and draws the whole tree, which
		// gives the drawer's slide its steps; 30 rounds is what the slide is allowed to finish in.
		for (int i = 0; i < 30; i++) {
			VisitorListTest.settle();
			root.draw(c);
		}
	}

	/**
	 * Each screen has its own menu button id; any fragment not listed, `VanityFragment` included,
	 * falls back to `vanityMenuButton`.
	 */
	private int menuButton() {
		Fragment f = AppRun.fragment(a);
		return f instanceof IntegrationFragment ? R.id.integrationMenuButton : f instanceof AboutFragment ? R.id.aboutMenuButton
				: f instanceof MyInfoFragment ? R.id.menuButton : f instanceof LocationsFragment ? R.id.availabilityMenuButton : R.id.vanityMenuButton;
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		// The drawer header shows the logged-in user's name and `AppRun.EMAIL`.
		assertEquals("Alex Morgan", ((TextView) a.findViewById(R.id.nameDrawerText)).getText().toString());
		assertEquals(AppRun.EMAIL, ((TextView) a.findViewById(R.id.emailDrawerText)).getText().toString());

		AboutFragment about = open(MenuUtil.MENU_ABOUT, AboutFragment.class);
		assertEquals("v3.8.132", ((TextView) about.getView().findViewById(R.id.appVersionText)).getText().toString());
		open(MenuUtil.MENU_AVAILABILITY, LocationsFragment.class);
		open(MenuUtil.MENU_INVITE, IntegrationFragment.class);
		open(MenuUtil.MENU_MY_INFO, MyInfoFragment.class);
		open(MenuUtil.MENU_VISITORS_LIST, VanityFragment.class);

		// The problem item opens a dialog, not a fragment, so nothing is awaited and the latest
		// dialog must carry `reportMessage`.
		open(MenuUtil.MENU_PROBLEM, null);
		Dialog report = ShadowDialog.getLatestDialog();
		assertTrue(report.isShowing() && report.findViewById(R.id.reportMessage) != null);
		// Dismissed so the logout confirmation below becomes the latest dialog.
		report.dismiss();

		open(MenuUtil.MENU_LOGOUT, null);
		android.app.AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.are_you_sure_logout), shadowOf(sure).getMessage().toString());
		// Confirming logout must lead back to `CollapsingChooserFragment`.
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForFragment(a, CollapsingChooserFragment.class);
	}

	@Test
	public void shareTheCallMeLink() {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "org.example.messages";
		app.activityInfo.name = "org.example.messages.Send";
		// Without an activity for plain-text `ACTION_SEND` the share has no target; this one
		// registered app is enough.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
		IntegrationFragment f = open(MenuUtil.MENU_INVITE, IntegrationFragment.class);
		String link = ((TextView) f.getView().findViewById(R.id.integrationURL)).getText().toString();
		assertTrue(link, link.endsWith("/alex"));
		AppRun.click(f.getView(), R.id.integrationShareButton);
		// The started intent is a chooser; the real send intent rides in its `EXTRA_INTENT`.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must end with a newline followed by the exact link the screen shows.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
	}

	/**
	 * Three avatar paths in order: camera photo, gallery pick, then removal; the upload log count
	 * carries over between them.
	 */
	@Test
	public void myInfoAndAvatar() throws Exception {
		MyInfoFragment f = open(MenuUtil.MENU_MY_INFO, MyInfoFragment.class);
		List<String> shown = AppRun.texts(f.getView());
		assertTrue(shown.toString(), shown.containsAll(List.of("Alex Morgan", AppRun.EMAIL, "+1 555 0100")));
		ImageView avatar = f.getView().findViewById(R.id.avatarDrawerImage);

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "org.example.camera";
		camera.activityInfo.name = "org.example.camera.Capture";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		AppRun.click(f.getView(), R.id.btnChangePhoto);
		choose(1); // take a photo: the camera app writes it into the file it was given
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app named a file Uri, so its path is written directly as the camera app would.
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Null data: the app must read the picture from the file it named, not from the result.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		VisitorListTest.settle();
		// Matches a PNG upload with a positive size, no leading zero.
		assertTrue(Server.log().toString(), Server.log().stream().anyMatch(l -> l.matches("uploadAvatar image/png [1-9][0-9]*")));
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);

		Robolectric.setupContentProvider(Media.class, "media");
		// File name "7" matches the last segment of the Uri returned below.
		try (FileOutputStream o = new FileOutputStream(new File(a.getCacheDir(), "7"))) {
			Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		AppRun.click(f.getView(), R.id.btnChangePhoto);
		choose(0); // choose from gallery: the gallery answers with the picture's content Uri
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The started intent wraps `ACTION_PICK` in a chooser.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		VisitorListTest.settle();
		// Exactly two PNG uploads: the camera one and the gallery one, the JPEG having been sent
		// as PNG too.
		assertEquals(Server.log().toString(), 2, Server.log().stream().filter(l -> l.matches("uploadAvatar image/png [1-9][0-9]*")).count());

		AppRun.click(f.getView(), R.id.btnChangePhoto);
		// Third option: an upload with empty type and size 0, and the avatar falls back to
		// `no_avatar`.
		choose(2);
		VisitorListTest.settle();
		assertTrue(Server.log().contains("uploadAvatar  0"));
		assertEquals(R.drawable.no_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	/** The phone's media provider, as a gallery hands out a picture: the Uri's last segment names a file in the cache. */
	public static class Media extends ContentProvider {
		private File file(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Selection and columns are ignored: always one row with the file path in `DATA`.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			c.addRow(new Object[]{file(uri).getPath()});
			return c;
		}

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens read-only whatever `mode` asks for.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Taps an item of the list dialog on top. */
	private void choose(int item) {
		// The list dialog on top must be a support `AlertDialog`, or the cast fails. A fresh row
		// view is built for `item`, which is passed as both position and id.
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView l = d.getListView();
		l.performItemClick(l.getAdapter().getView(item, null, l), item, item);
		VisitorListTest.settle();
	}
}
