/*
 * Connects through PrinterSDK and prints two text lines, then feeds the paper out and closes. It
 * registers itself as the listener, so connection, battery, paper and head-temperature events are
 * only echoed to the console.
 */
import com.mirivo.printers.PrinterListener;
import com.mirivo.printers.PrinterSDK;

/* Prints a short receipt on the printer at printer.address */
public class Receipt implements PrinterListener {
	public void connected() { System.out.println("connected"); }
	public void disconnected() { System.out.println("disconnected"); }
	public void batteryStatus(boolean low, boolean charger) { System.out.println("battery low " + low + " charger " + charger); }
	public void paperStatus(boolean paper) { System.out.println("paper " + paper); }
	public void tempStatus(boolean high) { System.out.println("head hot " + high); }

	public static void main(String[] args) throws Exception {
		PrinterSDK sdk = new PrinterSDK();
		// The listener is added before connect and checkStatus so that their connected and status
		// events reach it.
		sdk.addPrinterListener(new Receipt());
		sdk.connect();
		sdk.checkStatus();
		sdk.printText("MIRIVO CAFE");
		sdk.lineFeed();
		sdk.printText("Coffee 2.50");
		sdk.lineFeed(2);
		sdk.feedPaper();
		sdk.close();
	}
}
