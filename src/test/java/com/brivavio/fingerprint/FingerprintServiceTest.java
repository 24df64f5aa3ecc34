/*
 * Tests FingerprintService against a single UsbFingerprintDevice held in a static field and
 * re-registered as the binder service before each test. setUp fills img from a Random seeded with
 * 1, so the bytes are the same on every run, then places img on the device and opens the service.
 * Because the device is static, a lifted finger or closed state left by one test persists until
 * the next setUp places and opens again.
 */
package com.brivavio.fingerprint;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintServiceTest {
	private static final UsbFingerprintDevice device = new UsbFingerprintDevice("2.1", "SN-42");
	/**
	 * 256 bytes is one 16 by 16 frame, the size passed to raw2Bimap.
	 */
	private final byte[] img = new byte[256], buf = new byte[256];
	private FingerprintService fp;

	@Before
	public void setUp() {
		ShadowServiceManager.addBinderService("usbfingerprintservice", IFingerprintManager.class, device);
		fp = FingerprintService.getInstance();
		new Random(1).nextBytes(img);
		device.place(img);
		assertTrue(fp.open());
	}

	@Test
	public void readsIdentity() {
		assertEquals("2.1", fp.getDeviceVersion());
		assertEquals("SN-42", fp.getDeviceSN());
	}

	@Test
	public void usbCheckFollowsOpenAndClose() {
		assertTrue(fp.usbCheck());
		fp.close();
		assertFalse(fp.usbCheck());
	}

	@Test
	public void captureFillsBufferOrFails() {
		assertTrue(fp.capture(buf, 100, 0));
		assertArrayEquals(img, buf);
		// Lifting the finger makes the 50 ms capture run out with nothing to copy.
		device.place(null);
		assertFalse(fp.capture(buf, 50, 0));
		// After 100 ms another thread cancels the pending capture and only then puts the finger
		// back. The 60 s capture therefore ends by cancellation rather than by finding a finger,
		// and the next capture succeeds.
		CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> {
			fp.cancelCapture();
			device.place(img);
		});
		assertFalse(fp.capture(buf, 60000, 0));
		assertTrue(fp.capture(buf, 1000, 0));
	}

	@Test
	public void raw2BimapByType() {
		// The overload without a type and type 1 must both decode to the same grey pixels.
		Bitmap local = fp.raw2Bimap(img, 16, 16), png = fp.raw2Bimap(img, 16, 16, 1);
		assertEquals(16, png.getWidth());
		assertEquals(16, png.getHeight());
		for (int i = 0; i < 256; i++) {
			// Masking with 0xff reads the byte as 0 to 255, for example byte 0x80 gives 0x808080,
			// which becomes 0xff808080 with full alpha.
			int argb = 0xff000000 | (img[i] & 0xff) * 0x010101;
			assertEquals(argb, local.getPixel(i % 16, i / 16));
			assertEquals(argb, png.getPixel(i % 16, i / 16));
		}
		assertNull(fp.raw2Bimap(img, 16, 16, 2));
	}

	@Test
	public void extractsAndMatchesTemplates() {
		byte[] t1 = new byte[64], t2 = new byte[64];
		int[] score = new int[1];
		// Extraction captures the image on the sensor into buf, so two extractions of the same
		// finger must give identical templates and a similarity of 100.
		assertTrue(fp.extractFeatureID(buf, 100, 0, t1));
		fp.extractFeatureID(buf, 100, 0, t2);
		assertArrayEquals(t1, t2);
		assertTrue(fp.matchFeatureID(t1, t2, 5));
		assertTrue(fp.matchFeatureID(t1, t2, score));
		assertEquals(100, score[0]);
		// A different, uniform image must lower the similarity and fail the match at level 5.
		device.place(new byte[256]);
		fp.extractFeatureID(buf, 100, 0, t2);
		fp.matchFeatureID(t1, t2, score);
		assertTrue(score[0] < 100);
		assertFalse(fp.matchFeatureID(t1, t2, 5));
	}
}
