package com.mirivo.printers;

/**
 * This class containt decoded magnetic card data
 */
public final class MagneticCardData {
	/**
	 * These are plain public fields, and nothing in this class enforces the ranges noted below.
	 */
	public String cardholder_number;
	public String last_name;
	public String first_name;
	public String cardholder_name;
	public int expire_year;  // -1 on error
	public int expire_month; // 1-12
}
