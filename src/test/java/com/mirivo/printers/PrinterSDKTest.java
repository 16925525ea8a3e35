/*
 * Runs PrinterSDK against a device.Printer server on a free local port, with a fresh server and
 * connection for each test. Each test checks the commands the server logged and the events the
 * proxy listener heard. A test makes its calls, then sent() returns everything logged after
 * connect, comma-joined in command order. Server fields such as status, info, lacks or tracks are
 * set before the call that queries them, since the server answers from them at request time.
 */
package com.mirivo.printers;

import static com.mirivo.printers.PrinterSDK.*;
import static org.junit.Assert.*;

import device.Printer;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import net.rim.device.api.system.Bitmap;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class PrinterSDKTest {
	// a 1-bit 3 x 2 BMP, palette black then white, rows #.# and .#.
	static final byte[] BMP = Base64.getDecoder().decode("Qk1GAAAAAAAAAD4AAAAoAAAAAwAAAAIAAAABAAEAAAAAAAAAAAAAAAAAAAAAAAIAAAAAAAAAAAAAAP///wC/AAAAXwAAAA==");
	/**
	 * Each listener call is stored as its method name plus its bracketed arguments, e.g.
	 * batteryStatus[true, true], or as the bare name when it has none.
	 */
	final List<String> heard = new ArrayList<>();
	final PrinterListener listener = (PrinterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PrinterListener.class }, (x, m, a) -> heard.add(m.getName() + (a == null ? "" : Arrays.toString(a))));
	final PrinterSDK sdk = new PrinterSDK();
	Printer p;

	@Before
	public void connect() throws IOException {
		p = new Printer(0);
		// Port 0 lets the server pick a free port, and connect reaches it through this property.
		System.setProperty("printer.address", "localhost:" + p.server.getLocalPort());
		sdk.addPrinterListener(listener);
		sdk.connect();
	}

	@After
	public void close() {
		sdk.close();
		sdk.removePrinterListener(listener);
	}

	// the printer's log after connect, once the connection ended
	String sent() throws InterruptedException {
		sdk.close();
		// Closing first makes the server hit end of stream, flush pending text and release ended,
		// so the log is complete before it is read.
		assertTrue(p.ended.tryAcquire(5, TimeUnit.SECONDS));
		// Entries 0 to 2 are ESC @ and the DLE I <5> and <6> queries that connect sends.
		return String.join(",", p.log.subList(3, p.log.size()));
	}

	static void iae(ThrowingRunnable... calls) {
		for (ThrowingRunnable c : calls)
			assertThrows(IllegalArgumentException.class, c);
	}

	@Test
	public void connectsAndCloses() throws Exception {
		sent();
		p.server.close();
		p.join();
		// With the server closed, connect gives another disconnected event instead of throwing,
		// and later calls fail with Not connected.
		sdk.connect(); // nothing listens
		assertEquals("[ESC @, DLE I <5>, DLE I <6>] [connected, disconnected, disconnected]", p.log + " " + heard);
		assertEquals("Not connected", assertThrows(IOException.class, () -> sdk.printText("x")).getMessage());
	}

	@Test
	public void checksStatus() throws Exception {
		// 6 is battery low (2) plus charger on (4), so the paper is present and the head cool.
		p.status = 6;
		sdk.checkStatus();
		assertEquals("[connected, batteryStatus[true, true], paperStatus[true], tempStatus[false]]", "" + heard);
		// Runs for status 1 (no paper) and 8 (head hot), then stops at 15.
		for (p.status = 1; p.status < 9; p.status += 7)
			assertThrows(IOException.class, sdk::checkStatus);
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
		// é reaches the printer as one byte and € arrives as ?, lineFeed(2) becomes ESC d 2, and
		// turnOff is a request with no data.
		assertEquals("Total é?,LF,ESC d 2,GS FF,GS ( A <0><3>,DLE O ", sent());
	}

	@Test
	public void readsInfoAndSerial() throws Exception {
		for (int t = 0; t < 8; t++)
			assertEquals(p.info[t], sdk.getInfo(t));
		iae(() -> sdk.getInfo(8));
		assertEquals("0A1B2C", sdk.getPrinterSerialNumber());
	}

	@Test
	public void formatsText() throws Exception {
		sdk.setAlign(ALIGN_CENTER);
		sdk.setFont(FONT_18X32, 15);
		for (int r = 0; r < 3; r++)
			sdk.setTextRotation(r);
		sdk.setLineSpace(40);
		sdk.setLeftMargin(300);
		sdk.setIntensity(INTENSITY120);
		iae(() -> sdk.setFont(8, 0), () -> sdk.setFont(0, 16));
		assertEquals("ESC a 1,ESC ! 185,ESC 4 1,GS B 1,ESC V 0,ESC { 0,ESC V 1,ESC { 1,ESC 3 40,GS L 300,DLE P <4>",
				sent());
	}

	@Test
	public void printsOldNumbers() throws Exception {
		sdk.printTextOld("12345", 2);
		sdk.lineFeed();
		sdk.printTextOld("5", 2);
		sdk.lineFeed();
		sdk.printTextOld("7", 0);
		// The second argument places a decimal point: 12345 with 2 gives 123.45, and 5 is
		// zero-padded to 0.05.
		assertEquals("123.45,LF,0.05,LF,7", sent());
	}

	@Test
	public void printsBarcodes() throws Exception {
		sdk.printBarcode(BAR_PRN_UPCA, "12345678901");
		sdk.setBarcodeScale(2);
		sdk.setBarcodeHeight(256);
		sdk.setBarcodeText(BAR_TEXT_NONE);
		sdk.printBarcode(BAR_PRN_PDF417, "PDF".getBytes());
		sdk.printBarcode(BAR_PRN_CODE128AUTO, "010203");
		sdk.printBarcode(BAR_PRN_EAN128AUTO, "AB1");
		iae(() -> sdk.printBarcode(12, "1"), () -> sdk.printBarcode(0, ""));
		// The current scale, height and text settings precede every barcode: the defaults 3, 162
		// and 2 at first, then 2, 255 and 0, since height 256 is capped at 255.
		String set = "GS w 2,GS h 255,GS H 0,";
		// The all-digit 010203 is packed into code set C as bytes 1, 2, 3.
		assertEquals("GS w 3,GS h 162,GS H 2,GS k 65 12345678901," + set + "GS ( k 0P0PDF,GS ( k 0Q0," + set
				+ "GS k 73 {C<1><2><3>," + set + "GS k 73 {B{1AB1", sent());
	}

	@Test
	public void loadsAndPrintsLogo() throws Exception {
		sdk.loadLogo(BMP);
		sdk.printLogo(LOGO_DWDH);
		// Each 3-dot logo row is padded to a full byte, shown as eight dots.
		assertTrue(sent().endsWith("FS p 1 3,#.#.....,.#......"));
	}

	@Test
	public void printsBitmaps() throws Exception {
		sdk.printBitmap(BMP);
		// Red and blue print black but green prints white, and 0x7F7F7F prints black but 0x808080
		// white, so the second row is #.. padded.
		sdk.printBitmap(new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0x7F7F7F, 0x808080, 0xFFFFFF }, 3, 2);
		Bitmap b = new Bitmap(2, 2);
		b.setARGB(new int[] { 0xFF000000 }, 0, 1, 1, 1, 1, 1);
		sdk.printBitmap(b);
		// A BMP one byte short of its 70 bytes and 5 pixels for a 3 x 2 image are both rejected.
		iae(() -> sdk.printBitmap(Arrays.copyOf(BMP, 69)), () -> sdk.printBitmap(new int[5], 3, 2));
		assertEquals("GS v 0 0 1 2,#.#.....,.#......,GS v 0 0 1 2,#.#.....,#.......,GS v 0 0 1 2,........,.#......", sent());
	}

	@Test
	public void loadsCustomFont() throws Exception {
		sdk.loadCustomFont(new byte[] { 'f', 'n' }, true);
		iae(() -> sdk.loadCustomFont(new byte[0], false));
		assertEquals("DLE F <1>fn", sent());
	}

	@Test
	public void drawsPages() throws Exception {
		p.info[7] = 400;
		assertTrue(sdk.page_IsSupported());
		sdk.page_Start();
		sdk.page_SetWorkingArea(8, 16, 100, 50, PAGE_VERTICAL_TOPRIGHT);
		sdk.page_FillRectangle(COLOR_BLACK);
		sdk.page_RectangleFrame(80, 70, 2, 1, 0, 3);
		sdk.page_PrintTextDirect(0, 0, 50, 20, ALIGN_CENTER, "Hi");
		sdk.page_Print();
		sdk.page_End();
		iae(() -> sdk.page_FillRectangle(3), () -> sdk.page_SetWorkingArea(0, 0, 1, 1, 4), () -> sdk.page_SetWorkingArea(-1, 0, 1, 1));
		// Coordinates go as two-byte little-endian values, so 100 and 50 show as d<0> and 2<0>.
		// The full area is 384 x 400: 48 mm paper at 8 dots per mm, and the height set above.
		assertEquals("DLE I <7>,ESC L,ESC W 0 0 384 400,ESC T 0,ESC W 8 16 100 50,ESC T 3,DLE f <0><0><0><0>d<0>2<0><1>,"
				+ "DLE e P<0>F<0><2><0><1><0><3><0>,DLE x <0><0><0><0>2<0><20><0><1>Hi,ESC FF,ESC S", sent());
		// connect reads the model again, and page mode is refused for this one.
		p.info[5] = PRINTER_DPP350;
		sdk.connect();
		assertFalse(sdk.page_IsSupported());
		assertThrows(UnsupportedOperationException.class, sdk::page_Start);
	}

	@Test
	public void printsTables() throws Exception {
		assertTrue(sdk.tbl_IsSupported());
		sdk.tbl_Create(TABLE_BORDERS_HORIZONTAL | TABLE_BORDERS_VERTICAL | TABLE_COLUMN_COMPACT);
		sdk.tbl_AddColumn(120, ALIGN_LEFT, TEXT_WORDWRAP);
		sdk.tbl_AddColumn(0, ALIGN_RIGHT, 0);
		sdk.tbl_SetRowHeight(40);
		sdk.tbl_AddCell("Coffee");
		sdk.tbl_AddDelimiter();
		sdk.tbl_AddCell("2.50");
		sdk.tbl_AddCell("Cheese sandwich");
		sdk.tbl_AddCell("3.00", FONT_24X24, FONT_BOLD);
		sdk.tbl_Print();
		// Printing consumes the table, so a further cell or a second print is rejected.
		iae(() -> sdk.tbl_AddCell("x"), sdk::tbl_Print);
		String s = sent(), dash = "-".repeat(32);
		assertTrue(s.contains("ESC 3 40") && s.contains("ESC ! 40"));
		// Removing the ESC and GS commands and the commas leaves the drawn text. Cheese sandwich
		// wraps over two lines in the 120-dot column, and only the first row, where
		// tbl_AddDelimiter was called, has a | between its cells.
		assertEquals(dash + "LF|Coffee   |                 2.50|LF|Cheese         3.00|LF|sandwich           |LF" + dash + "LF",
				s.replaceAll("(ESC|GS) [^,]*,", "").replace(",", ""));
	}

	@Test
	public void setsBlackMark() throws Exception {
		assertEquals(104, sdk.getBlackMarkTreshold());
		sdk.setBlackMarkTreshold(50);
		assertEquals(50, sdk.calibrateBlackMark());
		// For this model the server refuses threshold requests, which surfaces as
		// UnsupportedOperationException.
		p.info[5] = PRINTER_PP55;
		assertThrows(UnsupportedOperationException.class, sdk::getBlackMarkTreshold);
	}

	@Test
	public void scansBarcodes() throws Exception {
		p.barcode = new byte[] { BAR_EAN_13, '4', '2' };
		assertArrayEquals(p.barcode, sdk.scanBarcode());
		// The server clears its barcode once it is read.
		assertNull(sdk.scanBarcode());
		assertEquals("EAN-13 + 5,UPC-A + 2,Unknown", String.join(",", sdk.barcodeType2Text(BAR_EAN_13_PLUS_5),
				sdk.barcodeType2Text(BAR_UPCA_PLUS_2), sdk.barcodeType2Text(13)));
		p.lacks = "B";
		assertThrows(UnsupportedOperationException.class, sdk::scanBarcode);
	}

	@Test
	public void readsCards() throws Exception {
		String[] t = { "%B4111^SMITH/JOHN  ^2512101?", null, ";123?" };
		p.tracks = t.clone();
		// The null track 2 comes back as null, and a second read finds no card.
		assertArrayEquals(t, t = sdk.readCardTracks(1000));
		assertNull(sdk.readCardTracks(1000));
		MagneticCardData d = sdk.extractCardData(t);
		// Track 1 gives number 4111 and the name SMITH/JOHN split at the slash, and 2512 is read
		// as year 2025, month 12.
		assertEquals("4111 SMITH/JOHN SMITH JOHN 2025 12", String.join(" ", d.cardholder_number, d.cardholder_name,
				d.last_name, d.first_name, "" + d.expire_year, "" + d.expire_month));
		d = sdk.extractCardData(new String[] { null, ";4000=2613?", null });
		assertEquals("4000 null -1", d.cardholder_number + " " + d.last_name + " " + d.expire_year);
		// A malformed track 1 gives null even though track 2 is well formed.
		assertNull(sdk.extractCardData(new String[] { "%Bxx", ";123?", null }));
	}

	@Test
	public void talksToSmartCards() throws Exception {
		sdk.sc_Init();
		assertArrayEquals(p.atr, sdk.sc_Reset());
		SmartCardReply r = sdk.sc_APDU(0, 0xA4, 4, 0, new byte[] { 1, 2, 3 }, 2, 0, 1000);
		// The server echoes at most Le = 2 data bytes, then status 90 00, which is ST1 144 and ST2
		// 0.
		assertEquals("[1, 2] 144 0", Arrays.toString(r.data) + " " + r.ST1 + " " + r.ST2);
		iae(() -> sdk.sc_APDU(256, 0, 0, 0, null, 0, 0, 0), () -> sdk.sc_APDU(0, 0, 0, 0, null, 257, 0, 0));
		sdk.sc_Close();
		p.atr = null;
		assertThrows(IOException.class, sdk::sc_Reset);
	}

	@Test
	public void operatesMifare() throws Exception {
		byte[] key = new byte[6], v;
		sdk.mf_Init();
		assertArrayEquals(p.card, sdk.mf_RequestCards()[0]);
		sdk.mf_SelectCard(p.card);
		assertEquals(0x11223344L, sdk.mfr_GetSerial());
		// A read before authentication fails with status MF_STAT_NOT_AUTH, and a wrong key leaves
		// MF_STAT_AUTH_ERROR.
		assertThrows(IOException.class, () -> sdk.mf_Read(4));
		assertEquals(MF_STAT_NOT_AUTH, sdk.mf_GetStatus());
		assertThrows(IOException.class, () -> sdk.mf_AuthByKey('A', 4, key));
		assertEquals(MF_STAT_AUTH_ERROR, sdk.mf_GetStatus());
		Arrays.fill(key, (byte) -1);
		// The all-0xFF key matches the sector trailer and authenticates sector 1, which holds
		// blocks 4 to 7.
		sdk.mf_AuthByKey('B', 4, key);
		sdk.mf_WriteValue(5, 100);
		sdk.mf_ValueOperation(MF_OPERATION_DECREMENT, 5, 6, 30);
		sdk.mf_Write(4, v = sdk.mf_Read(6));
		// 100 minus 30 leaves 70. The block holds 70, ~70 (-71) and 70 as little-endian ints, then
		// address bytes 5, ~5, 5, ~5 kept from block 5.
		assertArrayEquals(new byte[] { 70, 0, 0, 0, -71, -1, -1, -1, 70, 0, 0, 0, 5, -6, 5, -6 }, sdk.mf_Read(4));
		assertEquals(0, sdk.mf_GetStatus());
		iae(() -> sdk.mf_AuthByKey('C', 4, key), () -> sdk.mf_SelectCard(key));
		sdk.mf_Close();
	}
}
