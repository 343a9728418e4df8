/*
 * Tests rules that need no running app, under a plain Application: how a core result splits into
 * severity, facility and code, how a visitor's time on the page is shortened to text, and that the
 * app's name resource has one id across the R classes.
 */
package com.velrebex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the error codes and visitor durations, and the resources the build packs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // these rules need no app start-up
public class UtilRulesTest {

	@Test
	public void errorCodeSplitsSeverityFacilityAndCode() {
		// Severity 3 fills the top two bits (3 << 30 is 0xC0000000), the facility sits from bit 16
		// and the code below it, here 5.
		long failed = (3L << 30) + ((long) ErrorCodeUtil.Facility_Rest << 16) + 5;
		assertEquals(ErrorCodeUtil.Severity_SeverityError, ErrorCodeUtil.getCodeSeverity(failed));
		assertEquals(ErrorCodeUtil.Facility_Rest, ErrorCodeUtil.getCodeFacility(failed));
		assertEquals(5, ErrorCodeUtil.getCode(failed));
		assertTrue(ErrorCodeUtil.hasFailed(failed));
		assertFalse(ErrorCodeUtil.hasSucceeded(failed));
		assertTrue(ErrorCodeUtil.hasSucceeded(0));
		// Severity 0 counts as success even with facility 2 and code 9.
		assertEquals(0, ErrorCodeUtil.checkError((2L << 16) + 9));
		// callers keep the core's result in an int and test checkError(error) != 0
		assertNotEquals(0, ErrorCodeUtil.checkError((int) failed));
		// As an int the same value is negative, yet it still counts as failed.
		assertTrue(ErrorCodeUtil.hasFailed((int) failed));
	}

	@Test
	public void visitorDurationPicksTheTwoLargestUnits() {
		// 90,061,000 ms is 1 d 1 h 1 m 1 s; only the two largest units are kept.
		assertEquals("[1d 1h]", TimeUtil.getVisitorTimeDuration(90_061_000L));
		// Exactly 24 h stays in hours and 60 min stays in minutes, each with a zero second unit;
		// 60 s shows as a single unit.
		assertEquals("[24h 0m]", TimeUtil.getVisitorTimeDuration(24 * 3600_000L));
		assertEquals("[60m 0s]", TimeUtil.getVisitorTimeDuration(3600_000L));
		assertEquals("[1w 2d]", TimeUtil.getVisitorTimeDuration(9 * 86_400_000L));
		assertEquals("[1m 1s]", TimeUtil.getVisitorTimeDuration(61_000L));
		assertEquals("[60s]", TimeUtil.getVisitorTimeDuration(60_000L));
	}

	@Test
	public void appNameKeepsTheIdOfTheCommittedR() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("com.velrebex.agent", app.getPackageName());
		// The core and coresdk R classes give app_name the same id, and the video module's string
		// has the same text.
		assertEquals(com.velrebex.coresdk.R.string.app_name, com.velrebex.core.R.string.app_name);
		String name = app.getString(com.velrebex.coresdk.R.string.app_name);
		assertFalse(name.isEmpty());
		assertEquals(name, app.getString(com.velrebex.core.video.R.string.app_name));
	}
}
