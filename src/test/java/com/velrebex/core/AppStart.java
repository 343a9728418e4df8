package com.velrebex.core;

import com.velrebex.core.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start (README): Robolectric plays the phone, creates InstacApp from the manifest and starts the
 * launcher activity; this runs past the splash, prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		LoginActivity a = AppRun.start().get();
		System.out.println("Screen: " + AppRun.fragment(a).getClass().getSimpleName());
		for (String t : AppRun.texts(a.getWindow().getDecorView()))
			System.out.println("  " + t);
		File png = new File("target/start.png");
		AppRun.screenshot(a, png);
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
