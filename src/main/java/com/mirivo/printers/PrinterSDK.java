package com.mirivo.printers;

import java.io.IOException;

import net.rim.device.api.system.Bitmap;

/**
 * This class provide access to printer functions
 */
public final class PrinterSDK extends PrinterSDKImpl {

	/**
	 * The constructor body is empty. The native library loads once in PrinterSDKImpl's static
	 * initializer, and connect opens the connection.
	 */
	public PrinterSDK() {
	}

	/**
	 * Print number in text using old number format
	 * 
	 * @param number
	 *            - number to print
	 * @param digits
	 *            - number digits, used in number formating
	 * @throws IOException
	 */
	public native void printTextOld(String number, int digits)
			throws IOException;

	/**
	 * Prints one-bit-per-pixel bitmap image
	 * 
	 * @param bitmap
	 *            - image to print
	 */
	public native void printBitmap(Bitmap bitmap);
}
