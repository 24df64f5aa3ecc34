/*
 * Drives the fingerprint service end to end under Robolectric, with an in-process
 * UsbFingerprintDevice registered as the binder service "usbfingerprintservice" and fed grey PNG
 * images named by the system properties "finger" and "probe". place reads a PNG, hands its raw
 * pixels to the device and stores the image size in w and h, which the Bitmap conversion and
 * centre-pixel lookup rely on, so place must run before raw2Bimap. The test prints each result
 * instead of asserting it.
 */
package com.brivavio.fingerprint;

import android.graphics.Bitmap;

import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {
	private final UsbFingerprintDevice device = new UsbFingerprintDevice("1.0", "BV-0001");
	private int w, h;

	// Places the grey PNG finger that -Dproperty names; answers a buffer of its size.
	private byte[] place(String property) throws Exception {
		Raster png = ImageIO.read(new File(System.getProperty(property))).getRaster();
		// The assignments inside the call set w and h as a side effect; a later place call
		// overwrites them with that image's size.
		device.place((byte[]) png.getDataElements(0, 0, w = png.getWidth(), h = png.getHeight(), null));
		// The returned buffer holds one full frame, for example 256 by 288 pixels gives 73728
		// bytes.
		return new byte[w * h];
	}

	@Test
	public void run() throws Exception {
		ShadowServiceManager.addBinderService("usbfingerprintservice", IFingerprintManager.class, device);
		FingerprintService fp = FingerprintService.getInstance();
		// place("finger") runs first, so w and h describe this image when the loop below uses
		// them.
		byte[] img = place("finger"), t1 = new byte[256], t2 = new byte[256];
		int[] score = new int[1];
		System.out.println("open: " + fp.open() + ", usbCheck: " + fp.usbCheck());
		System.out.println("version: " + fp.getDeviceVersion() + ", SN: " + fp.getDeviceSN());
		System.out.println("capture: " + fp.capture(img, 1000, 0));
		for (int type = 0; type < 2; type++) {
			Bitmap bmp = fp.raw2Bimap(img, w, h, type);
			System.out.printf("raw2Bimap %d: %dx%d, centre %x%n", type, bmp.getWidth(), bmp.getHeight(), bmp.getPixel(w / 2, h / 2));
		}
		System.out.println("extractFeatureID: " + fp.extractFeatureID(img, 1000, 0, t1));
		// A second image goes on the sensor, so this template comes from a different finger than
		// t1.
		System.out.println("probe: " + fp.extractFeatureID(place("probe"), 1000, 0, t2));
		// This call only fills score; its result is not used.
		fp.matchFeatureID(t1, t2, score);
		System.out.println("matchFeatureID level 3: " + fp.matchFeatureID(t1, t2, 3) + ", similarity " + score[0]);
		fp.close();
	}
}
