// Stand-in for the USB fingerprint reader behind the system service "usbfingerprintservice".
package com.brivavio.fingerprint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class UsbFingerprintDevice extends IFingerprintManager.Stub {
	private final String version, sn;
	private boolean opened, cancelled;
	private byte[] finger;

	public UsbFingerprintDevice(String version, String sn) {
		this.version = version;
		this.sn = sn;
	}

	// A finger with this raw 8-bit grey image lies on the sensor; null lifts it.
	public synchronized void place(byte[] image) {
		finger = image;
		notifyAll();
	}

	public synchronized int open() {
		opened = true;
		return 0;
	}

	public synchronized void close() {
		opened = false;
	}

	public synchronized int usbCheck() {
		return opened ? 0 : -1;
	}

	public String getDeviceVersion() {
		return version;
	}

	public String getDeviceSN() {
		return sn;
	}

	public synchronized int capture(byte[] bImgBuf, int iTimeOut, int iFlagLeave) {
		cancelled = false;
		long end = System.currentTimeMillis() + iTimeOut;
		try {
			while (opened && finger == null && !cancelled && System.currentTimeMillis() < end) {
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			cancelled = true;
		}
		if (!opened || finger == null || cancelled) {
			return -1;
		}
		System.arraycopy(finger, 0, bImgBuf, 0, Math.min(finger.length, bImgBuf.length));
		return 0;
	}

	public synchronized void cancelCapture() {
		cancelled = true;
		notifyAll();
	}

	public int raw2PNG(byte[] imgBuf, int iImgX, int iImgY, byte[] pngData, int[] pngDataLength) {
		BufferedImage img = new BufferedImage(iImgX, iImgY, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setDataElements(0, 0, iImgX, iImgY, imgBuf);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
			System.arraycopy(png.toByteArray(), 0, pngData, 0, png.size());
		} catch (IOException | IndexOutOfBoundsException e) {
			return -1;
		}
		pngDataLength[0] = png.size();
		return 0;
	}

	// The template: the image's grey at evenly spaced pixels.
	public int extractFeatureID(byte[] bImgBuf, int iTimeOut, int iFlagLeave, byte[] bTzBuf) {
		int ret = capture(bImgBuf, iTimeOut, iFlagLeave);
		for (int i = 0; ret == 0 && i < bTzBuf.length; i++) {
			bTzBuf[i] = bImgBuf[i * bImgBuf.length / bTzBuf.length];
		}
		return ret;
	}

	public int matchFeatureID(byte[] bTzBuf1, byte[] bTzBuf2, int level) {
		int[] score = new int[1];
		matchFeatureScoreID(bTzBuf1, bTzBuf2, score);
		return score[0] >= 75 + 5 * level ? 0 : -1;
	}

	public int matchFeatureScoreID(byte[] bTzBuf1, byte[] bTzBuf2, int[] iSimilarity) {
		int n = Math.min(bTzBuf1.length, bTzBuf2.length);
		long diff = 0;
		for (int i = 0; i < n; i++) {
			diff += Math.abs((bTzBuf1[i] & 0xff) - (bTzBuf2[i] & 0xff));
		}
		iSimilarity[0] = 100 - (int) (diff * 100 / (255L * n));
		return 0;
	}
}
