package com.mirivo.printers;

/**
 * This class contain data received from smart card
 */
public class SmartCardReply {
	
	public byte[] data; // received data
	/**
	 * ST1 and ST2 are the two APDU status word bytes, each held in an int.
	 */
	public int ST1;  	// Status Word 1
	public int ST2;  	// Status Word 2
	
}
