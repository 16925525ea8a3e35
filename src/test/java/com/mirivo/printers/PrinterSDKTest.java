package com.mirivo.printers;

import static org.junit.Assert.*;

import device.Printer;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import net.rim.device.api.system.Bitmap;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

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

	// what the printer received after connect, once the connection has ended
	List<String> sent() throws InterruptedException {
		sdk.close();
		assertTrue(p.ended.tryAcquire(5, TimeUnit.SECONDS));
		return p.log.subList(3, p.log.size());
	}

	static void iae(ThrowingRunnable... calls) {
		for (ThrowingRunnable c : calls)
			assertThrows(IllegalArgumentException.class, c);
	}

	// 1-bit BMP, palette black then white, one byte a row given top-down
	static byte[] bmp(int w, int... rows) {
		ByteBuffer b = ByteBuffer.allocate(62 + 4 * rows.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("BM".getBytes()).putInt(b.capacity()).putInt(0).putInt(62).putInt(40).putInt(w).putInt(rows.length)
				.putInt(0x10001).putLong(0).putLong(0).putLong(2).putLong(0xFFFFFFL << 32);
		for (int i = rows.length; i-- > 0;)
			b.putInt(rows[i]);
		return b.array();
	}

	@Test
	public void connectsAndCloses() throws Exception {
		assertEquals(List.of("connected"), heard);
		sent();
		assertEquals(List.of("ESC @", "DLE I <5>", "DLE I <6>"), p.log);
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
		iae(() -> sdk.lineFeed(256));
		assertEquals(List.of("Total é?", "LF", "ESC d 2", "GS FF", "GS ( A <0><3>", "DLE O "), sent());
	}

	@Test
	public void readsInfoAndSerial() throws Exception {
		for (int t = 0; t < 8; t++)
			assertEquals(p.info[t], sdk.getInfo(t));
		assertThrows(IllegalArgumentException.class, () -> sdk.getInfo(8));
		assertEquals("0A1B2C", sdk.getPrinterSerialNumber());
	}

	@Test
	public void formatsText() throws Exception {
		sdk.setAlign(PrinterSDK.ALIGN_CENTER);
		sdk.setFont(PrinterSDK.FONT_9X32, PrinterSDK.FONT_BOLD | PrinterSDK.FONT_ITALIC | PrinterSDK.FONT_UNDERLINE);
		sdk.setFont(PrinterSDK.FONT_24X24, PrinterSDK.FONT_INVERSE);
		for (int r = 0; r < 3; r++)
			sdk.setTextRotation(r);
		sdk.setLineSpace(40);
		sdk.setLeftMargin(300);
		sdk.setIntensity(PrinterSDK.INTENSITY120);
		iae(() -> sdk.setAlign(3), () -> sdk.setFont(8, 0), () -> sdk.setFont(0, 16), () -> sdk.setTextRotation(3),
				() -> sdk.setLineSpace(256), () -> sdk.setLeftMargin(65536), () -> sdk.setIntensity(6));
		assertEquals(List.of("ESC a 1", "ESC ! 153", "ESC 4 1", "GS B 0", "ESC ! 32", "ESC 4 0", "GS B 1", "ESC V 0", "ESC { 0",
				"ESC V 1", "ESC { 1", "ESC 3 40", "GS L 300", "DLE P <4>"), sent());
	}

	@Test
	public void printsOldNumbers() throws Exception {
		sdk.printTextOld("12345", 2);
		sdk.lineFeed();
		sdk.printTextOld("5", 2);
		sdk.lineFeed();
		sdk.printTextOld("7", 0);
		assertEquals(List.of("123.45", "LF", "0.05", "LF", "7"), sent());
	}

	@Test
	public void printsBarcodes() throws Exception {
		sdk.printBarcode(PrinterSDK.BAR_PRN_UPCA, "12345678901");
		sdk.setBarcodeScale(2);
		sdk.setBarcodeHeight(256);
		sdk.setBarcodeText(PrinterSDK.BAR_TEXT_NONE);
		sdk.printBarcode(PrinterSDK.BAR_PRN_PDF417, "PDF".getBytes());
		sdk.printBarcode(PrinterSDK.BAR_PRN_CODE128AUTO, "010203");
		sdk.printBarcode(PrinterSDK.BAR_PRN_EAN128AUTO, "AB1");
		iae(() -> sdk.printBarcode(12, "1"), () -> sdk.printBarcode(0, ""), () -> sdk.printBarcode(8, new byte[256]),
				() -> sdk.setBarcodeScale(5), () -> sdk.setBarcodeHeight(31), () -> sdk.setBarcodeText(4));
		String set = "GS w 2,GS h 255,GS H 0,";
		assertEquals("GS w 3,GS h 162,GS H 2,GS k 65 12345678901," + set + "GS ( k 0P0PDF,GS ( k 0Q0," + set
				+ "GS k 73 {C<1><2><3>," + set + "GS k 73 {B{1AB1", String.join(",", sent()));
	}

	@Test
	public void loadsAndPrintsLogo() throws Exception {
		sdk.loadLogo(bmp(3, 0b01011111, 0b10111111));
		sdk.printLogo(PrinterSDK.LOGO_DWDH);
		iae(() -> sdk.printLogo(4), () -> sdk.loadLogo(new byte[70]));
		List<String> l = sent();
		assertEquals(List.of("FS p 1 3", "#.#.....", ".#......"), l.subList(1, 4));
	}

	@Test
	public void printsBitmaps() throws Exception {
		sdk.printBitmap(bmp(3, 0b01011111, 0b10111111));
		sdk.printBitmap(new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0x7F7F7F, 0x808080, 0xFFFFFF }, 3, 2);
		Bitmap b = new Bitmap(2, 2);
		b.setARGB(new int[] { 0xFF000000 }, 0, 1, 1, 1, 1, 1);
		sdk.printBitmap(b);
		iae(() -> sdk.printBitmap("BM".getBytes()), () -> sdk.printBitmap(new int[5], 3, 2));
		assertEquals(List.of("GS v 0 0 1 2", "#.#.....", ".#......", "GS v 0 0 1 2", "#.#.....", "#.......",
				"GS v 0 0 1 2", "........", ".#......"), sent());
	}

	@Test
	public void loadsCustomFont() throws Exception {
		sdk.loadCustomFont(new byte[] { 'f', 'n' }, true);
		iae(() -> sdk.loadCustomFont(new byte[0], false), () -> sdk.loadCustomFont(null, false));
		assertEquals(List.of("DLE F <1>fn"), sent());
	}

	@Test
	public void drawsPages() throws Exception {
		p.info[7] = 400;
		assertTrue(sdk.page_IsSupported());
		sdk.page_Start();
		sdk.page_SetWorkingArea(8, 16, 100, 50);
		sdk.page_SetWorkingArea(8, 16, 100, 50, PrinterSDK.PAGE_VERTICAL_TOPRIGHT);
		sdk.page_FillRectangle(PrinterSDK.COLOR_BLACK);
		sdk.page_FillRectangle(1, 2, 3, 4, PrinterSDK.COLOR_INVERSE);
		sdk.page_RectangleFrame(80, 70, 2, 1, 0, 3);
		sdk.page_PrintTextDirect(0, 0, 50, 20, PrinterSDK.ALIGN_CENTER, "Hi");
		sdk.page_Print();
		sdk.page_End();
		iae(() -> sdk.page_FillRectangle(3), () -> sdk.page_SetWorkingArea(0, 0, 1, 1, 4), () -> sdk.page_SetWorkingArea(-1, 0, 1, 1),
				() -> sdk.page_RectangleFrame(0, 1, 1, 1, 1, 0), () -> sdk.page_PrintTextDirect(0, 0, 1, 1, 3, "x"));
		assertEquals(List.of("DLE I <7>", "ESC L", "ESC W 0 0 384 400", "ESC T 0", "ESC W 8 16 100 50", "ESC T 0", "ESC W 8 16 100 50",
				"ESC T 3", "DLE f <0><0><0><0>d<0>2<0><1>", "DLE f <1><0><2><0><3><0><4><0><2>", "DLE e P<0>F<0><2><0><1><0><3><0>",
				"DLE x <0><0><0><0>2<0><20><0><1>Hi", "ESC FF", "ESC S"), sent());
		p.info[5] = PrinterSDK.PRINTER_DPP350;
		sdk.connect();
		assertFalse(sdk.page_IsSupported());
		assertThrows(UnsupportedOperationException.class, sdk::page_Start);
	}

	@Test
	public void printsTables() throws Exception {
		assertTrue(sdk.tbl_IsSupported());
		sdk.tbl_Create(PrinterSDK.TABLE_BORDERS_HORIZONTAL | PrinterSDK.TABLE_BORDERS_VERTICAL | PrinterSDK.TABLE_COLUMN_COMPACT);
		sdk.tbl_AddColumn(120, PrinterSDK.ALIGN_LEFT, PrinterSDK.TEXT_WORDWRAP);
		sdk.tbl_AddColumn(0, PrinterSDK.ALIGN_RIGHT, 0);
		sdk.tbl_SetRowHeight(40);
		sdk.tbl_AddCell("Coffee");
		sdk.tbl_AddDelimiter();
		sdk.tbl_AddCell("2.50");
		sdk.tbl_AddCell("Cheese sandwich");
		sdk.tbl_AddCell("3.00", PrinterSDK.FONT_24X24, PrinterSDK.FONT_BOLD);
		sdk.tbl_Print();
		iae(() -> sdk.tbl_AddCell("x"), sdk::tbl_Print, () -> sdk.tbl_AddColumn(-1), () -> sdk.tbl_Create(8));
		List<String> l = sent();
		assertTrue(l.containsAll(List.of("ESC 3 40", "ESC ! 40")));
		String dash = "-".repeat(32);
		assertArrayEquals(new String[] { dash, "|Coffee   |                 2.50|", "|Cheese         3.00|", "|sandwich           |", dash },
				String.join("", l.stream().filter(s -> !s.matches("(ESC|GS) .*")).toList()).split("LF"));
	}

	@Test
	public void setsBlackMark() throws Exception {
		assertEquals(104, sdk.getBlackMarkTreshold());
		sdk.setBlackMarkTreshold(50);
		assertEquals(50, sdk.calibrateBlackMark());
		iae(() -> sdk.setBlackMarkTreshold(256));
		p.info[5] = PrinterSDK.PRINTER_PP55;
		assertThrows(UnsupportedOperationException.class, sdk::getBlackMarkTreshold);
	}
}
