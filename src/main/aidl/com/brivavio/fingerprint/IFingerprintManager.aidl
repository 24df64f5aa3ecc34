package com.brivavio.fingerprint;

// The USB fingerprint reader's system service, "usbfingerprintservice".
interface IFingerprintManager {
	int open();
	void close();
	int usbCheck();
	String getDeviceVersion();
	String getDeviceSN();
	int capture(out byte[] bImgBuf, int iTimeOut, int iFlagLeave);
	void cancelCapture();
	int raw2PNG(in byte[] imgBuf, int iImgX, int iImgY, out byte[] pngData, out int[] pngDataLength);
	int extractFeatureID(out byte[] bImgBuf, int iTimeOut, int iFlagLeave, out byte[] bTzBuf);
	int matchFeatureID(in byte[] bTzBuf1, in byte[] bTzBuf2, int level);
	int matchFeatureScoreID(in byte[] bTzBuf1, in byte[] bTzBuf2, out int[] iSimilarity);
}
