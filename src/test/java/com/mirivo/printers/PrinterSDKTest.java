package com.mirivo.printers;

import static org.junit.Assert.*;

import device.Printer;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;

public class PrinterSDKTest {
	final List<String> heard = new ArrayList<>();
	final PrinterListener listener = (PrinterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PrinterListener.class }, (x, m, a) -> heard.add(m.getName() + (a == null ? "" : Arrays.toString(a))));
	final PrinterSDK sdk = new PrinterSDK();
	Printer p;

	@Before
	public void connect() throws IOException {
		p = new Printer(0);
		System.setProperty("printer.address", "localhost:" + p.server.getLocalPort());
		sdk.addPrinterListener(listener);
		sdk.connect();
	}

	@After
	public void close() {
		sdk.close();
		sdk.removePrinterListener(listener);
	}

	// what the printer received, once the connection has ended
	List<String> sent() throws InterruptedException {
		sdk.close();
		assertTrue(p.ended.tryAcquire(5, TimeUnit.SECONDS));
		return p.log;
	}

	@Test
	public void connectsAndCloses() throws Exception {
		assertEquals(List.of("connected"), heard);
		assertEquals(List.of("ESC @", "DLE I <5>", "DLE I <6>"), sent());
		assertEquals(List.of("connected", "disconnected"), heard);
	}

	@Test
	public void failedConnectLeavesItDisconnected() throws Exception {
		sdk.close();
		p.server.close();
		heard.clear();
		sdk.connect();
		assertEquals(List.of("disconnected"), heard);
		assertEquals("Not connected", assertThrows(IOException.class, () -> sdk.printText("x")).getMessage());
	}

	@Test
	public void checksStatus() throws Exception {
		p.status = 6;
		sdk.checkStatus();
		assertEquals(List.of("connected", "batteryStatus[true, true]", "paperStatus[true]", "tempStatus[false]"), heard);
		for (int s : new int[] { 1, 8 }) {
			p.status = s;
			assertThrows(IOException.class, sdk::checkStatus);
		}
		assertTrue(heard.containsAll(List.of("paperStatus[false]", "tempStatus[true]")));
	}

	@Test
	public void printsTextWithFeeds() throws Exception {
		sdk.printText("Total é€");
		sdk.lineFeed();
		sdk.lineFeed(2);
		sdk.feedPaper();
		sdk.selfTest(true);
		sdk.turnOff();
		assertThrows(IllegalArgumentException.class, () -> sdk.lineFeed(256));
		assertEquals(List.of("Total é?", "LF", "ESC d 2", "GS FF", "GS ( A <0><3>", "DLE O "), sent().subList(3, 9));
	}

	@Test
	public void readsInfoAndSerial() throws Exception {
		for (int t = 0; t < 8; t++)
			assertEquals(p.info[t], sdk.getInfo(t));
		assertThrows(IllegalArgumentException.class, () -> sdk.getInfo(8));
		assertEquals("0A1B2C", sdk.getPrinterSerialNumber());
	}
}
