package com.mirivo.printers;

import java.io.IOException;

/*
 * Class PrinterSDK provide access to printer functions.
 */
abstract class PrinterSDKImpl 
{
	static { System.loadLibrary("printersdk"); }
	/*
	 * Logo image modes
	 */
	public final static int LOGO_NORMAL = 0;
	/**
	 * These are the mode values for printLogo(int mode).
	 */
	public final static int LOGO_DOUBLEWIDTH = 1;
	public final static int LOGO_DOUBLEHEIGHT = 2;
	/**
	 * 3 equals LOGO_DOUBLEWIDTH | LOGO_DOUBLEHEIGHT (1 | 2), so keep the three values in step if
	 * any of them changes.
	 */
	public final static int LOGO_DWDH = 3;

	/*
	 * Printer informations
	 */
	public final static int INFO_BATVOLT = 0;
	/**
	 * These are the type selectors for getInfo. They run 0 to 7 with no gaps, and getInfo declares
	 * IllegalArgumentException.
	 */
	public final static int INFO_BATPERCENT = 1;
	public final static int INFO_TEMPC = 2;
	public final static int INFO_TEMPFR = 3;
	public final static int INFO_PRINTERVERSION = 4;
	public final static int INFO_PRINTERMODEL = 5;
	public final static int INFO_PAPERWIDTH = 6; // paper width in mm
	public final static int INFO_PAGEHEIGHT = 7;

	/*
	 * Printer model constants
	 */
	public final static int PRINTER_PP50 = 0;
	/**
	 * Model codes run 0 to 5. Several settings below are marked PP 60 only, so check the model
	 * before relying on them.
	 */
	public final static int PRINTER_PP55 = 1;
	public final static int PRINTER_CMP10 = 2;
	public final static int PRINTER_DPP350 = 3;
	public final static int PRINTER_DPP250 = 4;
	public final static int PRINTER_PP60 = 5;

	/*
	 * MCU types
	 */
	public final static int MCU_CARD = 1;	// All smart cards with T=0 and T=1 protocols

	/*
	 * Smart cards error constants
	 */
	public final static int SCERR_NONE = 0;					// Success
	/**
	 * Success is 0 and every error is negative, so a sign test separates success from failure.
	 */
	public final static int SCERR_FAILED = -1;				// General error
	public final static int SCERR_FILE_NOT_FOUND = -2;		// File not found [SLE only]
	public final static int SCERR_RECORD_NOT_FOUND = -3;	// Record not found [SLE only]
	public final static int SCERR_INVALID_LENGTH = -4;		// Data invalid length [SLE only]
	public final static int SCERR_NO_FILE_SELECTED = -5;	// No File [SLE only]

	/*
	 * BARCODE TYPES
	 */
	public final static int BAR_PRN_UPCA = 0;		// UPC-A
	/**
	 * This older set runs 0 to 11 and shares numbers with the BAR_* set below but means different
	 * symbologies. For example, 3 is EAN-8 here but BAR_CODE128 there, and 2 is EAN-13 here but
	 * BAR_CODABAR there. Never pass a value from one set where the other is expected.
	 */
	public final static int BAR_PRN_UPCE = 1;		// UPC-E
	public final static int BAR_PRN_EAN13 = 2;		// EAN-13
	public final static int BAR_PRN_EAN8 = 3;		// EAN-8
	public final static int BAR_PRN_CODE39 = 4;		// CODE 39
	public final static int BAR_PRN_ITF = 5;		// ITF (Interleaved 2 of 5)
	public final static int BAR_PRN_CODABAR = 6;	// CODABAR (NW7)
	public final static int BAR_PRN_CODE93 = 7;		// CODE 93
	public final static int BAR_PRN_CODE128 = 8;	// CODE 128
	public final static int BAR_PRN_PDF417 = 9;		// PDF417
	public final static int BAR_PRN_CODE128AUTO = 10;	// CODE 128 (auto)
	public final static int BAR_PRN_EAN128AUTO = 11;	// EAN 128 (auto)
	
	/*
	 * BARCODE TEXT POSITIONS
	 */
	public final static int BAR_TEXT_NONE = 0; // No text printed
	/**
	 * These are the values for setBarcodeText. BOTH (3) equals ABOVE | BELOW (1 | 2).
	 */
	public final static int BAR_TEXT_ABOVE = 1;// Text at the top of the 1D barcode
	public final static int BAR_TEXT_BELOW = 2;// Text at the bottom of the 1D barcode
	public final static int BAR_TEXT_BOTH = 3; // Text at the top and bottom of the barcode
	
	/*
	 * New barcode type defines
	 */
	public final static int BAR_BOOKLAND 	                 =  22;
	/**
	 * These codes are neither sorted nor contiguous: 13, 18, 20, 24, 26, 31, 37 and 41 to 47 are
	 * unused. Check that a new value is free, since two names with one value could not be told
	 * apart.
	 */
	public final static int BAR_CODABAR 	                 =	2;
	public final static int BAR_CODE11 	                 	 =  12;
	public final static int BAR_CODE32 		                 =  32;
	public final static int BAR_CODE128 	                 =	3;
	public final static int BAR_CODE39 		                 =	1;
	public final static int BAR_CODE39_FULLASCII             =  19;
	public final static int BAR_CODE93 	                 	 =	7;
	public final static int BAR_COMPOSITE 	                 =  29;
	public final static int BAR_COUPON 	                 	 =  23;
	public final static int BAR_D25 		                 =	4;
	public final static int BAR_DATAMATRIX 	                 =  27;
	public static final int BAR_EAN_128 	      	         =  15;
	public static final int BAR_EAN_13 	             	     =  11;
	/**
	 * The _PLUS_2 and _PLUS_5 codes add 64 and 128 to the base code: EAN_13 11 gives 75 and 139,
	 * UPCA 8 gives 72 and 136, and UPCE1 16 gives 80 and 144. Every base code is below 64, so the
	 * additions never collide with another base code.
	 */
	public static final int BAR_EAN_13_PLUS_2     	         =  75;
	public static final int BAR_EAN_13_PLUS_5     	         =  139;
	public static final int BAR_EAN_8 	             	     =  10;
	public static final int BAR_EAN_8_PLUS_2      	         =  74;
	public static final int BAR_EAN_8_PLUS_5      	         =  138;
	public static final int BAR_IATA 		      	         =	5;	
	public static final int BAR_ISBT_128 		             =  25;
	public static final int BAR_ISBT_128_CONCATENETED        =  33;
	public static final int BAR_ITF 		  	             =	6;
	public static final int BAR_MACROPDF 		   	         =  40;
	public static final int BAR_MSI 			             =  14;
	public static final int BAR_PDF_417 			         =  17;
	public static final int BAR_BAR_POSTBAR_CANADA           =  38;
	public static final int BAR_POSTNET_US                   =  30;
	public static final int BAR_POSTAL_AUSTRALIA             =  35;
	public static final int BAR_POSTAL_JAPAN 		         =  34;
	public static final int BAR_POSTAL_UK 		             =  39;
	public static final int BAR_QR_CODE  			         =  28;		
	public final static int BAR_RSS_LIMITED 		         =  49;
	public final static int BAR_RSS_14 		                 =  48;
	public final static int BAR_RSS_EXPANDED 		         =  50;
	public static final int BAR_SIGNATURE 		             =  36;
	public static final int BAR_TRIOPTICCODE39   	         =  21;
	public static final int BAR_UPCA 		                 =	8;
	public static final int BAR_UPCA_PLUS_2 	            	 =  72;
	public static final int BAR_UPCA_PLUS_5 	            	 =  136;
	public static final int BAR_UPCE 		                 =	9;
	public static final int BAR_UPCE_PLUS_2 	            	 =  73;
	public static final int BAR_UPCE_PLUS_5 	            	 =  137;
	public static final int BAR_UPCE1 		                 =  16;
	public static final int BAR_UPCE1_PLUS_2 		         =  80;
	public static final int BAR_UPCE1_PLUS_5 		         =  144;
	
	/*
	 *  Mifare Status codes
	 */
	public final static int MF_STAT_TIMEOUT         =  -1; // Reply from mifare not received during timeout
	/**
	 * Mifare status codes are negative and run -1 to -14 without gaps. MF_STAT_TIMEOUT has the
	 * same value as SCERR_FAILED, so a bare -1 is ambiguous unless its source is known.
	 */
	public final static int MF_STAT_COLLISION       =  -2; // A collision on the mifare terminal has occurred
	public final static int MF_STAT_PARITY_ERROR    =  -3; // Parity error
	public final static int MF_STAT_FRAMING_ERROR   =  -4; // A framing error has occurred
	public final static int MF_STAT_CRC_ERROR       =  -5; // CRC error
	public final static int MF_STAT_FIFO_OVERFLOW   =  -6; // A overflow or underflow of the FIFO has occurred
	public final static int MF_STAT_EEPROM_ERROR    =  -7; // An EEPROM write error has occurred
	public final static int MF_STAT_INVALID_KEY     =  -8; // An invalid key has been used
	public final static int MF_STAT_UNKNOWN_ERROR   =  -9; // Unknown error has occurred
	public final static int MF_STAT_AUTH_ERROR      = -10; // Authentication failed
	public final static int MF_STAT_CODE_ERROR      = -11; // An error during data verification has occurred. The contents of
														   // the data cannot be used or has been corrupted 
	public final static int MF_STAT_BITCOUNT_ERROR  = -12; // Error occurred on communication with the mifare terminal
	public final static int MF_STAT_NOT_AUTH        = -13; // Module not authorized
	public final static int MF_STAT_VALUE_ERROR     = -14; // The operation failed
	
	/*
	 * Mifare operation constants
	 */
	public static final int MF_OPERATION_INCREMENT = 0xC0;
	/**
	 * These are the operation argument of mf_ValueOperation and run from 0xC0 (192) to 0xC2 (194).
	 * Unlike the status codes above, they are positive.
	 */
	public static final int MF_OPERATION_DECREMENT = 0xC1;
	public static final int MF_OPERATION_RESTORE = 0xC2;

	/*
	 * Print intensity
	 */
	public final static int INTENSITY70 = 0;
	/**
	 * These are the values for setIntensity and run 0 to 5. The number in the name is not the
	 * value passed: INTENSITY100 is 3.
	 */
	public final static int INTENSITY80 = 1;
	public final static int INTENSITY90 = 2;
	public final static int INTENSITY100 = 3;
	public final static int INTENSITY120 = 4;
	public final static int INTENSITY150 = 5;

	// Font format (only PP 60)
	public final static int FONT_9X16 = 0x00; // 9x16 px
	/**
	 * In each format code, bit 0 doubles the width and bit 1 doubles the height of the base size,
	 * and bit 2 picks 12x24 over 9x16 as the base. For example, 0 is 9x16, 1 is 18x16, 2 is 9x32
	 * and 3 is 18x32; from 4 the same steps run from 12x24 to 24x48.
	 */
	public final static int FONT_18X16 = 0x01; // 18x16 px
	public final static int FONT_9X32 = 0x02; // 9x32 px
	public final static int FONT_18X32 = 0x03; // 18x32 px
	public final static int FONT_12X24 = 0x04; // 12x24 px
	public final static int FONT_24X24 = 0x05; // 24x24 px
	public final static int FONT_12X48 = 0x06; // 12x48 px
	public final static int FONT_24X48 = 0x07; // 24x48 px
	// Default font format
	public final static int FONT_DEFAULT = 0x04;

	/*
	 * Font Style
	 */
	public final static int FONT_PLAIN = 0x00;     // Plain
	/**
	 * Each style is a separate bit and PLAIN is 0, so OR-ed combinations stay distinct: BOLD |
	 * UNDERLINE is 0x05.
	 */
	public final static int FONT_BOLD = 0x01;      // Bold
	public final static int FONT_ITALIC = 0x02;    // Italic (only PP 60)
	public final static int FONT_UNDERLINE = 0x04; // Underline (only PP 60)
	public final static int FONT_INVERSE = 0x08;   // Inversivt text (only PP 60)
	
	/*
	 * Print align
	 */
	public final static int ALIGN_LEFT = 0;
	/**
	 * These are the values for setAlign and for the align arguments of page_PrintTextDirect,
	 * tbl_AddCell and tbl_AddColumn.
	 */
	public final static int ALIGN_CENTER = 1;
	public final static int ALIGN_RIGHT = 2;

	/*
	 * Print flags
	 */
	public final static int TEXT_WORDWRAP = 0x01;  // Break text on last word

	/*
	 * Print rotate
	 */
	public final static int TEXT_ROTATE_0 = 0;
	/**
	 * These are the values for setTextRotation. Only 0, 90 and 180 degrees have constants.
	 */
	public final static int TEXT_ROTATE_90 = 1;
	public final static int TEXT_ROTATE_180 = 2;
	
	/*
	 * Constants
	 */
	public final static int LINESPACE_DEFAULT = 34;     // Default line spacing (in dots)
	/**
	 * This is a default value for setBlackMarkTreshold, matching how LINESPACE_DEFAULT serves
	 * setLineSpace.
	 */
	public final static int BLACKMARK_TRESHOLD_DEFAULT = 104;

	/*
	 * Table flags
	 */
	public final static int TABLE_BORDERS_HORIZONTAL = 0x01;   // Draw borders top and bottom
	/**
	 * These are bit flags for tbl_Create(int flags) and can be combined with OR: both borders
	 * together give 0x03.
	 */
	public final static int TABLE_BORDERS_VERTICAL = 0x02;     // Draw borders left and right
	public final static int TABLE_COLUMN_COMPACT = 0x04;       // Subtract 2 pixels from column width

	/*
	 * Page directions (only models PP 60)
	 */
	public final static int PAGE_HORIZONTAL_TOPLEFT = 0;     // Print horizontal top-left
	/**
	 * These are the values for the direction argument of the five-argument page_SetWorkingArea.
	 * The page methods declare UnsupportedOperationException, and page_IsSupported reports whether
	 * page mode is available.
	 */
	public final static int PAGE_VERTICAL_BOTTOMLEFT = 1;    // Print vertical -90 degree(rotate 90 bottom-left)
	public final static int PAGE_HORIZONTAL_BOTTOMRIGHT = 2; // Print horizontal bottom right
	public final static int PAGE_VERTICAL_TOPRIGHT = 3;      // Print vertical +90 degree(rotate 90 top-right)

	/*
	 * Color defines (only models PP 60)
	 */
	public final static int COLOR_WHITE = 0;
	/**
	 * These are the colors for page_FillRectangle and for the borderColor and fillColor of
	 * page_RectangleFrame.
	 */
	public final static int COLOR_BLACK = 1;
	public final static int COLOR_INVERSE = 2;
	
/*
 * Native methods
 */

	/*
	 * Open connection
	 */
	native public void connect();

	/*
	 * Close connection
	 */
	native public void close();

	/*
	 * Add printer listener for connect / disconnect data from printer channel
	 */
	native public void addPrinterListener(PrinterListener listener);

	/*
	 * Remove printer listener
	 */
	native public void removePrinterListener(PrinterListener listener);

	/*
	 * Function used for compatibility
	 */
	native public void flush() throws IOException;
	
	/*
	 * Check printer status
	 */
	native public void checkStatus() throws IOException;
	
	/*
	 * Print self test pattern
	 */
	native public void selfTest(boolean charset) throws IOException;
	
	/*
	 * Turn off printer
	 */
	native public void turnOff() throws IOException;
	
	/*
	 * Print lines (feed paper)
	 */
	native public void lineFeed() throws IOException;
	
	/*
	 * Print lines (feed paper)
	 */
	native public void lineFeed(int lines) throws IOException, IllegalArgumentException;

	/*
	 * Feed paper to print head
	 */
	native public void feedPaper() throws IOException;

	/*
	 * Prints barcode data with given format
	 */
	native public void printBarcode(int barcodeId, String data) throws IOException;

	/*
	 * See printBarcode(int, String)
	 */
	native public void printBarcode(int barcodeId, byte[] data) throws IOException, IllegalArgumentException;

	/*
	 * Print logo
	 */
	native public void printLogo(int mode) throws IOException, IllegalArgumentException;

	/*
	 * Set align for new line
	 */
	native public void setAlign(int align) throws IOException, IllegalArgumentException;
	/*
	 * Set text rotation
	 */
	native public void setTextRotation(int rotation) throws IOException, IllegalArgumentException;

	/*
	 * Set barcode scale
	 */
	native public void setBarcodeScale(int scale) throws IllegalArgumentException;
	/*
	 * Set barcode height
	 * Barcode height must be in range between 32 and 256 dots
	 */
	native public void setBarcodeHeight(int height) throws IllegalArgumentException;
	
	/*
	 * Set barcode text position
	 */
	native public void setBarcodeText(int textPos) throws IllegalArgumentException;

	/*
	 * Set print intensity
	 */
	native public void setIntensity(int strenght) throws IOException, IllegalArgumentException;

	/*
	 * Set print font
	 */
	native public void setFont(int format, int style) throws IOException, IllegalArgumentException;

	/*
	 * Sets default line spacing
	 */
	native public void setLineSpace(int dots) throws IOException, IllegalArgumentException;

	/*
	 * Sets left margin
	 */
	native public void setLeftMargin(int pixels) throws IOException, IllegalArgumentException;
	
	/*
	 * Print simple text without formating and new line
	 * Prints simple text without any formating instructions
	 * Printing triggered on each lineFeed or on end of the buffer
	 */
	native public void printText(String text) throws IOException;
	
	/*
	 * Get printer information
	 */
	native public int getInfo(int type) throws IOException, IllegalArgumentException;
	
	/*
	 * Get printer serial number
	 * Returned string is hex number
	 */
	native public String getPrinterSerialNumber() throws IOException, UnsupportedOperationException;
	
	/*
	 * Load Chinese 48x48 font or upload Russian 12x24 FONT
	 */
	native public void loadCustomFont(byte[] fontData, boolean temporary) throws IOException, IllegalArgumentException;
	
	/*
	 * Get value of the black mark detection treshold
	 */
	native public int getBlackMarkTreshold() throws IOException, UnsupportedOperationException;

	/*
	 * Set value of the black mark detection treshold
	 */
	native public void setBlackMarkTreshold(int value) throws IOException, UnsupportedOperationException, IllegalArgumentException;

	/*
	 * Calibrate black mark sensor :
	 * 1. Eject at least one label
	 * 2. Retract paper to have no black mark under sensor
	 * 3. Invoke this methode
	 */
	native public int calibrateBlackMark() throws IOException, UnsupportedOperationException;

	/*
	 * Check if printer support Page mode
	 */
	native public boolean page_IsSupported();
	
	/*
	 * Starts page mode
	 */
	native public void page_Start() throws IOException, UnsupportedOperationException;

	/*
	 * Print objects in page mode
	 */
	native public void page_Print() throws IOException, UnsupportedOperationException;
	
	/*
	 * End page mode
	 */
	native public void page_End() throws IOException, UnsupportedOperationException;
	
	/*
	 * Set printed working area
	 */
	native public void page_SetWorkingArea(int x, int y, int width, int height) 
	throws IOException, UnsupportedOperationException, IllegalArgumentException;

	/*
	 * Set printed working area
	 */
	native public void page_SetWorkingArea(int x, int y, int width, int height,
			int direction) 
	throws IOException, UnsupportedOperationException, IllegalArgumentException;

	/*
	 * Fill current rectangle in page mode with given color
	 */
	native public void page_FillRectangle(int color)
	throws IOException, UnsupportedOperationException, IllegalArgumentException;
	
	/*
	 * Fill rectangle in page mode with given color
	 */
	native public void page_FillRectangle(int x, int y, int width, int height, int color)
	throws IOException, UnsupportedOperationException, IllegalArgumentException;

	/*
	 * Draw rectangle in page mode
	 */
	native public void page_RectangleFrame(int width, int height, int borderSize, int borderColor, int fillColor, int radius)
	throws IOException, UnsupportedOperationException, IllegalArgumentException;
	
	/*
	 * Print text rectangle in page mode
	 */
	native public void page_PrintTextDirect(int x, int y, int width, int height, int align, String text)
	throws IOException, UnsupportedOperationException, IllegalArgumentException;
	
	/*
	 * Helper function for converting barcode type to text
	 */
	native public String barcodeType2Text(int barcode);

	/*
	 * Scans and decode barcode and returns data
	 */
	native public byte[] scanBarcode() throws IOException, UnsupportedOperationException;
	
	/*
	 * Reads magnetic card tracks
	 */
	native public String[] readCardTracks(int timeout) throws IOException, UnsupportedOperationException;

	/*
	 * Extract magnetic card tracks data
	 */
	native public MagneticCardData extractCardData(String[] tracks);
	
	/*
	 * Load custom logo image
	 */
	native public void loadLogo(byte[] bitmap) throws IOException, IllegalArgumentException;

	/*
	 * Prints a bitmap image instead of printing Logo image from FLASH
	 */
	native public void printBitmap(byte[] bitmap) throws IOException, IllegalArgumentException;

	/*
	 * Prints r-g-b image with white = 0xFFFFFF, black = 0
	 */
	native public void printBitmap(int [] bitmap, int width, int height) throws IOException, IllegalArgumentException;
	
	/*
	 * Open smart card and connect to it
	 */
	native public void sc_Init() throws IOException;

	/*
	 * Disconnect from smart card
	 */
	native public void sc_Close() throws IOException;

	/*
	 * Reset smart card
	 * Function send to card "RESET/CLOCK" signal, 
	 * receives Answer To Reset (ATR)
	 */
	native public byte[] sc_Reset() throws IOException;

	/*
	 * Send APDU to card
	 */
	native public SmartCardReply sc_APDU(int cla, int ins, int p1, int p2,
			byte[] data, int le, int cardSlot, int timeout)
	throws IOException, IllegalArgumentException;
	
	/*
	 * Get Mifare module status
	 */
	native public int mf_GetStatus();

	/*
	 *	Initialize Mifare module (off-line)
	 */
	native public void mf_Init() throws IOException;

	/*
	 *	Deinitialize Mifare module (off-line)
	 */
	native public void mf_Close() throws IOException;
	
	/*
	 * Used for presence detection of a card(s)
	 * Returns array of cards data (serial)
	 */
	native public byte[][] mf_RequestCards() throws IOException;
	
	/*
	 * Select mifare card for operations
	 */
	native public void mf_SelectCard(byte[] snr) throws IOException, IllegalArgumentException;
	
	/*
	 * Authorize card by key "A" or Key "B"
	 */
	native public void mf_AuthByKey(char keyType, int memoryBlock, byte[] key) 
	throws IOException, IllegalArgumentException;
	
	/*
	 * Reads a block
	 */
	native public byte[] mf_Read(int memoryBlock) throws IOException, IllegalArgumentException;
	
	/*
	 * Writes a block
	 */
	native public void mf_Write(int memoryBlock, byte[] data) throws IOException, IllegalArgumentException;

	/*
	 * Use for increment, decrement and restore transfer block
	 */
	native public void mf_ValueOperation(int operation, int memoryBlock, int transferBlock, long value)
	throws IOException, IllegalArgumentException;
	
	/*
	 * Get Mifare (UID) card serial number
	 */
	native public long mfr_GetSerial() throws IOException;
	
	/*
	 * Writes a value block
	 */
	native public void mf_WriteValue(int memoryBlock, long value)
	throws IOException, IllegalArgumentException;
	
	/*
	 * +---------------------------------------------------------------------------------------------
	 * | TABLE functions
	 * +---------------------------------------------------------------------------------------------
	 */
	/*
	 * Check if printer support Table mode
	 */
	native public boolean tbl_IsSupported();

	/*
	 * Create table
	 */
	native public void tbl_Create() throws IllegalArgumentException;

	/*
	 * Create table
	 */
	native public void tbl_Create(int flags) throws IllegalArgumentException;
	
	/*
	 * Add column with auto weight columns size
	 */
	native public void tbl_AddColumn() throws IllegalArgumentException;

	/*
	 * Add column with fixed width
	 */
	native public void tbl_AddColumn(int width) throws IllegalArgumentException;
	
	/*
	 * Add column with fixed width and default cell format
	 */
	native public void tbl_AddColumn(int width, int align, int flags) throws IllegalArgumentException;

	/*
	 * Add column with fixed width and default cell format
	 */
	native public void tbl_AddColumn(int width, int format, int style, int flags) throws IllegalArgumentException;
		
	/*
	 * Create new cell with default align
	 */
	native public void tbl_AddCell(String text) throws IllegalArgumentException;
	
	/*
	 * Create new cell
	 */
	native public void tbl_AddCell(String text, int align) throws IllegalArgumentException;
	
	/*
	 * Create new cell
	 */
	native public void tbl_AddCell(String text, int format, int style) throws IllegalArgumentException;
	
	/*
	 * Create new cell
	 */
	native public void tbl_AddCell(String text, int format, int style, int flags) throws IllegalArgumentException;
		
	/*
	 * Add column delimeter for cell separation
	 */
	native public void tbl_AddDelimiter();

	/*
	 * Set row height
	 */
	native public void tbl_SetRowHeight(int height);
	
	/*
	 * Print table
	 */
	native public void tbl_Print() throws IOException, IllegalArgumentException;
}
