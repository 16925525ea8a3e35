/*
 * Callbacks registered through addPrinterListener that report printer connection, battery, paper
 * and temperature state.
 */
package com.mirivo.printers;

public interface PrinterListener {
	public void connected();
	public void disconnected();
	public void batteryStatus(boolean low, boolean charger);
	public void paperStatus(boolean paper);
	public void tempStatus(boolean high);
}
