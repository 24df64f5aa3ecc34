/*
 * Wraps a fingerprint service found through the system binder registry in a lazily created
 * singleton. Each remote call's int status becomes a boolean, with 0 meaning success. The
 * constructor resolves the binder once through reflection. If that lookup fails, mBinder stays
 * null and each remote-backed method returns false or null, or does nothing. Image, template and
 * similarity buffers are passed straight to the remote calls. raw2Bimap builds a Bitmap from a
 * grey image either locally or from a PNG produced remotely.
 */
package com.brivavio.fingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class FingerprintService {
	private static final String TAG = "FingerprintService";

	private static FingerprintService fingerprintService = null;

	/**
	 * The first call builds the instance and runs the binder lookup. Later calls reuse it, so a
	 * failed lookup is never retried.
	 */
	public static FingerprintService getInstance() {

		Log.d(TAG, "getInstance");
		
		if (null == fingerprintService) {
			fingerprintService = new FingerprintService();
		}

		return fingerprintService;
	}

	private IFingerprintManager mBinder;

	private FingerprintService() {
		init();
	}
	
	// Looks up the system fingerprint service through the hidden ServiceManager API.
	private boolean init() {
		try {
			Class classServiceManager = Class.forName("android.os.ServiceManager");
			Method getService = classServiceManager.getMethod("getService", String.class);
			// ServiceManager is not public API, so it is reached by reflection. getService is
			// static, hence the null receiver.
			IBinder binder = (IBinder) getService.invoke(null, "usbfingerprintservice");
			mBinder = IFingerprintManager.Stub.asInterface(binder);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "onCreate: " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "onCreate: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "onCreate: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "onCreate: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "onCreate: " + e.getMessage());
		}
		
		// The constructor ignores this result; callers see a failed lookup only through false or
		// null returns.
		return mBinder != null;
	}
	
	public boolean open() {

		Log.d(TAG, "open");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				// Any nonzero status, and any RemoteException, leaves ret false.
				ret = (mBinder.open() == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public void close() {

		Log.d(TAG, "close");
		
		try {
			if (mBinder != null) {
				mBinder.close();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean usbCheck() {

		Log.d(TAG, "usbCheck");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				ret = (mBinder.usbCheck() == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getDeviceVersion() {

		Log.d(TAG, "getDeviceVersion");
		
		String ret = null;

		try {
			if (mBinder != null) {
				ret = mBinder.getDeviceVersion();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getDeviceSN() {

		Log.d(TAG, "getDeviceSN");
		
		String ret = null;

		try {
			if (mBinder != null) {
				ret = mBinder.getDeviceSN();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The buffer, timeout and flag are forwarded unchanged; only the status code is interpreted
	 * here.
	 */
	public boolean capture(byte[] bImgBuf, int iTimeOut, int iFlagLeave) {

		Log.d(TAG, "capture");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				ret = (mBinder.capture(bImgBuf, iTimeOut, iFlagLeave) == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public void cancelCapture() {

		Log.d(TAG, "cancelCapture");
		
		try {
			if (mBinder != null) {
				mBinder.cancelCapture();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public Bitmap raw2Bimap(byte[] imgBuf, int iImgX, int iImgY) {

		// Each grey byte expands to four ARGB_8888 bytes. For example, a 256x360 image gives 92160
		// bytes in and 368640 out, which is exactly what copyPixelsFromBuffer needs. If imgBuf is
		// shorter than iImgX*iImgY, that copy throws.
		byte[] bits = new byte[imgBuf.length * 4];

		for (int i = 0; i < imgBuf.length; i++) {
			bits[i * 4] = bits[i * 4 + 1] = bits[i * 4 + 2] = imgBuf[i]; // grey value into R, G and B
			// Alpha is fully opaque so the grey image is not transparent.
			bits[i * 4 + 3] = (byte) 0xff; // 255
		}
		Bitmap bmp = Bitmap.createBitmap(iImgX, iImgY, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bits));

		return bmp;
	}

	/**
	 * iType 0 converts locally and works without a binder. iType 1 asks the service for PNG data.
	 * Any other value returns null.
	 */
	public Bitmap raw2Bimap(byte[] imgBuf, int iImgX, int iImgY, int iType) {

		if (iType == 0) {
			return raw2Bimap(imgBuf, iImgX, iImgY);
		} else if (iType == 1) {
			// The remote call reports the PNG length through the one-element pngDataLength, and
			// only that many bytes of pngData are decoded.
			byte[] pngData = new byte[iImgX * iImgY * 4];
			int[] pngDataLength = new int[] { 0 };

			try {
				if (mBinder == null) {
					return null;
				}

				if (mBinder.raw2PNG(imgBuf, iImgX, iImgY, pngData, pngDataLength) != 0) {
					return null;
				} else {
					return BitmapFactory.decodeByteArray(pngData, 0, pngDataLength[0]);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public boolean extractFeatureID(byte[] bImgBuf, int iTimeOut, int iFlagLeave, byte[] bTzBuf) {

		Log.d(TAG, "extractFeatureID");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				ret = (mBinder.extractFeatureID(bImgBuf, iTimeOut, iFlagLeave, bTzBuf) == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean matchFeatureID(byte[] bTzBuf1, byte[] bTzBuf2, int level) {

		Log.d(TAG, "matchFeatureID");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				ret = (mBinder.matchFeatureID(bTzBuf1, bTzBuf2, level) == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * This overload calls matchFeatureScoreID, passing iSimilarity through. The boolean reflects
	 * only the status code.
	 */
	public boolean matchFeatureID(byte[] bTzBuf1, byte[] bTzBuf2, int[] iSimilarity) {

		Log.d(TAG, "matchFeatureID");
		
		boolean ret = false;

		try {
			if (mBinder != null) {
				ret = (mBinder.matchFeatureScoreID(bTzBuf1, bTzBuf2, iSimilarity) == 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
