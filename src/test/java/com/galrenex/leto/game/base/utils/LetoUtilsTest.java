/*
 * Checks Base64 and MD5 against fixed values, and the PlayTimePrefs sum and toast switch, inside
 * one Robolectric sandbox.
 */
package com.galrenex.leto.game.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LetoUtilsTest {

	@Test
	public void base64RoundTripsBothPaddingsAndRejectsForeignCharacters() throws Exception {
		// Three, two and one input bytes give four characters with no, one and two '=' pads.
		assertEquals("TWFu", Base64.encode("Man".getBytes("utf-8")));
		assertEquals("TWE=", Base64.encode("Ma".getBytes("utf-8")));
		assertEquals("TQ==", Base64.encode("M".getBytes("utf-8")));
		// 0xff and 0xfe are negative as Java bytes, so the round trip checks sign handling.
		byte[] data = {(byte) 0xff, (byte) 0xfe, 0, 1, 2};
		assertArrayEquals(data, Base64.decode(Base64.encode(data)));
		// Whitespace between groups is skipped, and two groups decode back to back.
		assertArrayEquals("ManMa".getBytes("utf-8"), Base64.decode("TWFu\n TWE="));
		try {
			Base64.decode("TW*u");
			fail("a foreign character must throw");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.md5("hello"));
		// The empty input still gives a full 32-digit digest.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.md5(""));
	}

	@Test
	public void playTimeIsSummedForTodayAndToastSwitchIsStored() {
		// PlayTimePrefs keeps its prefs for the whole sandbox: compare with what is there already.
		PlayTimePrefs.init(RuntimeEnvironment.getApplication());
		long before = PlayTimePrefs.getTodayPlayTime();
		PlayTimePrefs.addTodayPlayTime(30);
		PlayTimePrefs.addTodayPlayTime(45);
		assertEquals(before + 75, PlayTimePrefs.getTodayPlayTime());

		// This is the only test that sets the switch.
		assertTrue(PlayTimePrefs.isShowToast());
		PlayTimePrefs.setShowToast(false);
		assertFalse(PlayTimePrefs.isShowToast());
	}
}
