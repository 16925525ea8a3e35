/*
 * PrinterSDK natives: ESC/POS and requests (DLE op len(4) data -> status(1) len(4) data) over TCP.
 * Ops: S status, I info, N serial, O off, P intensity, F font, L logo, T/t/K black mark, f/e/x page,
 * B scan, M card, c/z/r/a smart card, m/n/q/s/k/g/w/v/u Mifare
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <sys/socket.h>
#include "com_mirivo_printers_PrinterSDKImpl.h"
#include "com_mirivo_printers_PrinterSDK.h"

#define N(n) Java_com_mirivo_printers_PrinterSDKImpl_##n
#define F(r, n, ...) JNIEXPORT r JNICALL N(n)(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define IAE "java/lang/IllegalArgumentException"
#define IOE "java/io/IOException"
#define UOE "java/lang/UnsupportedOperationException"
#define CMD(...) put(e, sb, pk(sb, __VA_ARGS__))
#define RQ(op, t, nt, ...) req(e, op, pk(sb, __VA_ARGS__), t, nt)
#define REQ(n, op) F(void, n) { req(e, op, 0, 0, 0); }
#define SET(n, lo, hi, ...) F(void, n, jint v) { if (!bad(e, v, lo, hi)) __VA_ARGS__; }

static int fd = -1, on, nl, model, paperw, wait = 5000, mfs, bsc = 3, bht = 162, btx = 2;
static unsigned char ob[4096], rb[4097], sb[64];	// output, reply, command
static jobject *ls;	// listeners

static int thr(JNIEnv *e, const char *c, const char *m) {
	(*e)->ThrowNew(e, (*e)->FindClass(e, c), m);
	return -1;
}

static int bad(JNIEnv *e, int v, int lo, int hi) {
	return v < lo || v > hi ? thr(e, IAE, "Argument out of range") : 0;
}

// packs ints as 1, 2 or 4 bytes little-endian
static int pk(unsigned char *b, const char *f, ...) {
	va_list v;
	int n = 0;
	va_start(v, f);
	for (; *f; f++)
		for (int x = va_arg(v, int), k = *f - '0'; k--; x >>= 8)
			b[n++] = x;
	va_end(v);
	return n;
}

static int le(const unsigned char *p) {
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

// Java chars as bytes, '?' above 255
static char *lat(JNIEnv *e, jstring s, int *n) {
	const jchar *c = (*e)->GetStringChars(e, s, 0);
	char *b = malloc((*n = (*e)->GetStringLength(e, s)) + 1);
	for (int i = 0; i < *n; i++)
		b[i] = c[i] > 255 ? '?' : c[i];
	b[*n] = 0;
	(*e)->ReleaseStringChars(e, s, c);
	return b;
}

static void tell(JNIEnv *e, const char *m, const char *s, ...) {
	for (int i = 0; i < nl; i++) {
		va_list v;
		va_start(v, s);
		(*e)->CallVoidMethodV(e, ls[i], (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ls[i]), m, s), v);
		va_end(v);
	}
}

static void drop(JNIEnv *e) {
	close(fd);
	fd = -1;
	on = 0;
	tell(e, "disconnected", "()V");
}

static int fail(JNIEnv *e) {
	drop(e);
	return thr(e, IOE, "Connection lost");
}

static int live(JNIEnv *e) {	// also false with an exception pending
	return (*e)->ExceptionCheck(e) || (fd < 0 && thr(e, IOE, "Not connected"));
}

static int wr(JNIEnv *e, const unsigned char *p, int n) {
	for (int k; n > 0; p += k, n -= k)
		if ((k = send(fd, p, n, MSG_NOSIGNAL)) <= 0)
			return fail(e);
	return 0;
}

static int rd(JNIEnv *e, unsigned char *p, int n) {
	struct pollfd q = { fd, POLLIN };
	for (int k; n > 0; p += k, n -= k)
		if (poll(&q, 1, wait) <= 0 || (k = recv(fd, p, n, 0)) <= 0)
			return fail(e);
	return 0;
}

static int flushb(JNIEnv *e) {
	int n = on;
	on = 0;
	return live(e) || wr(e, ob, n);
}

// appends to the output buffer, written out when full
static int put(JNIEnv *e, const void *d, int n) {
	const unsigned char *p = d;
	if (live(e))
		return 1;
	for (int k; n > 0; p += k, n -= k) {
		memcpy(ob + on, p, k = n < (int)sizeof ob - on ? n : (int)sizeof ob - on);
		if ((on += k) == sizeof ob && flushb(e))
			return 1;
	}
	return 0;
}

static void rep(JNIEnv *e, int c, int n) {
	unsigned char b = c;
	while (n-- > 0)
		put(e, &b, 1);
}

// request of head (nh bytes in sb) and tail; the reply length in rb, or -1 with an exception
static int req(JNIEnv *e, int op, int nh, const void *t, int nt) {
	unsigned char h[6];
	char m[32];
	int n = pk(h, "114", 16, op, nh + nt), s;
	if (put(e, h, n) || put(e, sb, nh) || put(e, t, nt) || flushb(e) || rd(e, h, 5))
		return -1;
	s = (signed char)h[0];
	if (strchr("mnqskgwvu", op))
		mfs = s;
	if ((n = le(h + 1)) < 0 || n >= sizeof rb)
		return fail(e);
	if (rd(e, rb, n))
		return -1;
	rb[n] = 0;
	sprintf(m, "Printer error %d", s);
	return s == 1 ? thr(e, UOE, "Not supported by the printer") : s ? thr(e, IOE, m) : n;
}

F(void, connect) {
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jstring a = (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;"), (*e)->NewStringUTF(e, "printer.address"));
	struct addrinfo *ai, hint = { .ai_socktype = SOCK_STREAM };
	char h[256] = "", *p;
	int n = a ? (*e)->GetStringLength(e, a) : 0;
	if (a && n < 80)
		(*e)->GetStringUTFRegion(e, a, 0, n, h);
	if ((p = strrchr(h, ':')) && !(*p++ = 0, getaddrinfo(h, p, &hint, &ai))) {
		if ((fd = socket(ai->ai_family, SOCK_STREAM, 0)) >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen))
			close(fd), fd = -1;
		freeaddrinfo(ai);
	}
	if (fd < 0)
		drop(e);
	else if (CMD("11", 27, '@') || RQ('I', 0, 0, "1", 5) < 0 || (model = le(rb), RQ('I', 0, 0, "1", 6)) < 0)
		(*e)->ExceptionClear(e);
	else
		paperw = le(rb) * 8, tell(e, "connected", "()V");
}

F(void, close) {
	if (fd >= 0 && !flushb(e))
		drop(e);
	(*e)->ExceptionClear(e);
}

F(void, addPrinterListener, jobject l) {
	ls = realloc(ls, ++nl * sizeof *ls);
	ls[nl - 1] = (*e)->NewGlobalRef(e, l);
}

F(void, removePrinterListener, jobject l) {
	for (int i = 0; i < nl; i++)
		if ((*e)->IsSameObject(e, ls[i], l))
			(*e)->DeleteGlobalRef(e, ls[i]), ls[i--] = ls[--nl];
}

F(void, flush) {
	flushb(e);
}

F(void, checkStatus) {
	if (req(e, 'S', 0, 0, 0) < 0)
		return;
	int s = rb[0];
	tell(e, "batteryStatus", "(ZZ)V", s >> 1 & 1, s >> 2 & 1);
	tell(e, "paperStatus", "(Z)V", !(s & 1));
	tell(e, "tempStatus", "(Z)V", s >> 3 & 1);
	if (s & 9)
		thr(e, IOE, s & 1 ? "No paper" : "Print head overheated");
}

F(void, selfTest, jboolean c) {
	CMD("111211", 29, '(', 'A', 2, 0, c ? 3 : 2);
}

REQ(turnOff, 'O')

F(void, lineFeed__) {
	CMD("1", 10), flushb(e);
}

SET(lineFeed__I, 0, 255, CMD("111", 27, 'd', v), flushb(e))

F(void, feedPaper) {
	CMD("11", 29, 12), flushb(e);
}

F(void, printText, jstring s) {
	int n;
	char *b = lat(e, s, &n);
	put(e, b, n);
	free(b);
}

F(jint, getInfo, jint t) {
	return bad(e, t, 0, 7) || RQ('I', 0, 0, "1", t) < 0 ? 0 : le(rb);
}

F(jstring, getPrinterSerialNumber) {
	char h[2 * sizeof rb + 1] = "";
	int n = req(e, 'N', 0, 0, 0);
	for (int i = 0; i < n; i++)
		sprintf(h + 2 * i, "%02X", rb[i]);
	return n < 0 ? 0 : (*e)->NewStringUTF(e, h);
}

// copy of a byte array (empty for null), NUL after it
static unsigned char *arr(JNIEnv *e, jbyteArray a, int *n) {
	unsigned char *b = calloc((*n = a ? (*e)->GetArrayLength(e, a) : 0) + 1, 1);
	if (a)
		(*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)b);
	return b;
}

static int font(JNIEnv *e, int f, int s) {
	return CMD("111111111", 27, '!', (f < 4) | (s & 1) << 3 | (f & 2) << 3 | (f & 1) << 5 | (s & 4) << 5,
		27, '4', s >> 1 & 1, 29, 'B', s >> 3 & 1);
}

SET(setAlign, 0, 2, CMD("111", 27, 'a', v))
SET(setTextRotation, 0, 2, v == 2 ? CMD("111", 27, '{', 1) : CMD(v ? "111" : "111111", 27, 'V', v, 27, '{', 0))
SET(setBarcodeScale, 2, 4, bsc = v)
SET(setBarcodeHeight, 32, 256, bht = v)
SET(setBarcodeText, 0, 3, btx = v)
SET(setIntensity, 0, 5, RQ('P', 0, 0, "1", v))
SET(setLineSpace, 0, 255, CMD("111", 27, '3', v))
SET(setLeftMargin, 0, 65535, CMD("112", 29, 'L', v))
SET(printLogo, 0, 3, CMD("1111", 28, 'p', 1, v))

F(void, setFont, jint f, jint s) {
	if (!bad(e, f, 0, 7) && !bad(e, s, 0, 15))
		font(e, f, s);
}

static void barcode(JNIEnv *e, int t, const unsigned char *d, int n) {
	unsigned char p[260];
	int m = 2, num = n % 2 == 0 && strspn((char *)d, "0123456789") == n;
	if (bad(e, t, 0, 11) || bad(e, n, 1, t == 9 ? 65532 : 255))
		return;
	if (t > 9) {	// code set C for digit pairs, else B; EAN 128: FNC1
		memcpy(p, num ? "{C{1" : "{B{1", t == 11 ? (m = 4) : 2);
		for (int i = 0; i < n; i += 1 + num)
			p[m++] = num ? (d[i] - '0') * 10 + d[i + 1] - '0' : d[i];
		if (bad(e, m, 1, 255))
			return;
		d = p, n = m;
	}
	CMD("111111111", 29, 'w', bsc, 29, 'h', bht > 255 ? 255 : bht, 29, 'H', btx);
	if (t != 9)
		CMD("1111", 29, 'k', 65 + (t > 8 ? 8 : t), n), put(e, d, n);
	else
		CMD("1112111", 29, '(', 'k', n + 3, 48, 80, 48), put(e, d, n), CMD("1112111", 29, '(', 'k', 3, 48, 81, 48);
}

F(void, printBarcode__ILjava_lang_String_2, jint t, jstring s) {
	int n;
	char *b = lat(e, s, &n);
	barcode(e, t, (unsigned char *)b, n);
	free(b);
}

F(void, printBarcode__I_3B, jint t, jbyteArray a) {
	int n;
	unsigned char *b = arr(e, a, &n);
	barcode(e, t, b, n);
	free(b);
}

static void dot(unsigned char *r, int w, int x, int y) {
	r[y * ((w + 7) / 8) + x / 8] |= 128 >> x % 8;
}

// 1-bit BMP to raster rows (bit 7 leftmost, 1 black), or NULL
static unsigned char *bmp(JNIEnv *e, jbyteArray a, int *w, int *h) {
	int n, s, o, p, k = 0, z;
	unsigned char *b = arr(e, a, &n), *r = 0;
	if (n > 62)
		*w = le(b + 18), *h = k = le(b + 22), k = k < 0 ? -k : k, o = le(b + 10), p = 14 + le(b + 14), s = (*w + 31) / 32 * 4;
	if (n <= 62 || memcmp(b, "BM", 2) || le(b + 28) != 1 || le(b + 30) || *w < 1 || *w > 65535 || k < 1 || k > 65535
			|| p < 54 || p + 4 > n || o < p || o + (long long)s * k > n)
		thr(e, IAE, "Not a 1-bit BMP");
	else {	// palette entry 0 tells whether a 0 bit is black
		z = (299 * b[p + 2] + 587 * b[p + 1] + 114 * b[p]) / 1000 < 128;
		r = calloc((*w + 7) / 8 * k, 1);
		for (int y = 0; y < k; y++)
			for (int x = 0; x < *w; x++)
				if ((b[o + s * (*h > 0 ? k - 1 - y : y) + x / 8] >> (7 - x % 8) & 1) != z)
					dot(r, *w, x, y);
		*h = k;
	}
	free(b);
	return r;
}

static void raster(JNIEnv *e, unsigned char *r, int w, int h) {
	if (r)
		CMD("111122", 29, 'v', '0', 0, (w + 7) / 8, h), put(e, r, (w + 7) / 8 * h);
	free(r);
}

F(void, loadLogo, jbyteArray a) {
	int w = 0, h = 0;
	unsigned char *r = bmp(e, a, &w, &h);
	if (r)
		RQ('L', r, (w + 7) / 8 * h, "22", w, h);
	free(r);
}

F(void, printBitmap___3B, jbyteArray a) {
	int w = 0, h = 0;
	unsigned char *r = bmp(e, a, &w, &h);
	raster(e, r, w, h);
}

F(void, printBitmap___3III, jintArray a, jint w, jint h) {
	int n = (*e)->GetArrayLength(e, a);
	jint *p = (*e)->GetIntArrayElements(e, a, 0);
	unsigned char *r = 0;
	if (w < 1 || h < 1 || w > 65535 || h > 65535 || n < (long long)w * h)
		thr(e, IAE, "Bad bitmap size");
	else {
		r = calloc((w + 7) / 8 * h, 1);
		for (int i = 0; i < w * h; i++)
			if ((299 * (p[i] >> 16 & 255) + 587 * (p[i] >> 8 & 255) + 114 * (p[i] & 255)) / 1000 < 128)
				dot(r, w, i % w, i / w);
	}
	(*e)->ReleaseIntArrayElements(e, a, p, JNI_ABORT);
	raster(e, r, w, h);
}

F(void, loadCustomFont, jbyteArray a, jboolean t) {
	int n;
	unsigned char *b = arr(e, a, &n);
	n ? RQ('F', b, n, "1", t) : thr(e, IAE, "No font data");
	free(b);
}

JNIEXPORT void JNICALL Java_com_mirivo_printers_PrinterSDK_printTextOld(JNIEnv *e, jobject o, jstring s, jint d) {
	int n;
	char *b = lat(e, s, &n);
	if (d > 0 && n > d)
		put(e, b, n - d), put(e, ".", 1), put(e, b + n - d, d);
	else if (d > 0)	// zeros so one digit stands before the point
		put(e, "0.", 2), rep(e, '0', d - n), put(e, b, n);
	else
		put(e, b, n);
	free(b);
}

JNIEXPORT void JNICALL Java_com_mirivo_printers_PrinterSDK_printBitmap(JNIEnv *e, jobject o, jobject b) {
	jclass c = (*e)->GetObjectClass(e, b);
	int w = (*e)->CallIntMethod(e, b, (*e)->GetMethodID(e, c, "getWidth", "()I"));
	int h = (*e)->CallIntMethod(e, b, (*e)->GetMethodID(e, c, "getHeight", "()I"));
	jintArray a = (*e)->NewIntArray(e, w * h);
	(*e)->CallVoidMethod(e, b, (*e)->GetMethodID(e, c, "getARGB", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
	N(printBitmap___3III)(e, o, a, w, h);
	(*e)->ExceptionClear(e);
}

static int one(JNIEnv *e, int op) {	// a request that answers one byte
	return req(e, op, 0, 0, 0) < 0 ? 0 : rb[0];
}

F(jint, getBlackMarkTreshold) {
	return one(e, 'T');
}

SET(setBlackMarkTreshold, 0, 255, RQ('t', 0, 0, "1", v))

F(jint, calibrateBlackMark) {
	return one(e, 'K');
}

static int aw, ah;	// page working area size

static int pg(JNIEnv *e) {
	return live(e) || (model != 5 && thr(e, UOE, "No page mode on this printer"));
}

static int box(JNIEnv *e, int x, int y, int w, int h) {
	return pg(e) || bad(e, x | y, 0, 65535) || bad(e, w, 1, 65535) || bad(e, h, 1, 65535);
}

F(jboolean, page_1IsSupported) {
	return model == 5;
}

F(void, page_1SetWorkingArea__IIIII, jint x, jint y, jint w, jint h, jint d) {
	if (!box(e, x, y, w, h) && !bad(e, d, 0, 3) && !CMD("112222111", 27, 'W', x, y, w, h, 27, 'T', d))
		aw = w, ah = h;
}

F(void, page_1SetWorkingArea__IIII, jint x, jint y, jint w, jint h) {
	N(page_1SetWorkingArea__IIIII)(e, o, x, y, w, h, 0);
}

F(void, page_1Start) {
	if (!pg(e) && RQ('I', 0, 0, "1", 7) >= 0)
		CMD("11", 27, 'L'), N(page_1SetWorkingArea__IIII)(e, o, 0, 0, paperw, le(rb));
}

F(void, page_1Print) {
	if (!pg(e))
		CMD("11", 27, 12);
}

F(void, page_1End) {
	if (!pg(e))
		CMD("11", 27, 'S');
}

F(void, page_1FillRectangle__IIIII, jint x, jint y, jint w, jint h, jint c) {
	if (!box(e, x, y, w, h) && !bad(e, c, 0, 2))
		RQ('f', 0, 0, "22221", x, y, w, h, c);
}

F(void, page_1FillRectangle__I, jint c) {
	N(page_1FillRectangle__IIIII)(e, o, 0, 0, aw, ah, c);
}

F(void, page_1RectangleFrame, jint w, jint h, jint b, jint bc, jint fc, jint r) {
	if (!box(e, 0, 0, w, h) && !bad(e, b | r, 0, 65535) && !bad(e, bc, 0, 2) && !bad(e, fc, 0, 2))
		RQ('e', 0, 0, "222112", w, h, b, bc, fc, r);
}

F(void, page_1PrintTextDirect, jint x, jint y, jint w, jint h, jint a, jstring s) {
	int n;
	char *t;
	if (!box(e, x, y, w, h) && !bad(e, a, 0, 2))
		t = lat(e, s, &n), RQ('x', t, n, "22221", x, y, w, h, a), free(t);
}

typedef struct {
	char *t;
	int w, al, f, s, fl, bar;	// width (0 auto), align, format, style, flags, delimiter after
} cell;
static cell *col, *cel;	// columns, cells of the table
static int tb = -1, nc, ncl, rowh = -1;	// flags (-1 no table), counts, row height

static void empty(void) {
	while (ncl)
		free(cel[--ncl].t);
	nc = 0;
}

F(jboolean, tbl_1IsSupported) {
	return fd >= 0;
}

SET(tbl_1Create__I, 0, 7, empty(), tb = v, rowh = -1)

F(void, tbl_1Create__) {
	N(tbl_1Create__I)(e, o, 0);
}

// checks a format (-1 from lo: the column's) and that the table has columns
static int fmt(JNIEnv *e, int lo, int a, int f, int s, int fl) {
	return bad(e, a, lo, 2) || bad(e, f, lo, 7) || bad(e, s, lo, 15) || bad(e, fl, lo, 1) || bad(e, tb, 0, 7) || bad(e, nc, -lo, nc);
}

static void column(JNIEnv *e, int w, int a, int f, int s, int fl) {
	if (!fmt(e, 0, a, f, s, fl) && !bad(e, w, 0, 65535))
		col = realloc(col, ++nc * sizeof *col), col[nc - 1] = (cell){ 0, w, a, f, s, fl };
}

F(void, tbl_1AddColumn__) {
	column(e, 0, 0, 4, 0, 0);
}

F(void, tbl_1AddColumn__I, jint w) {
	column(e, w, 0, 4, 0, 0);
}

F(void, tbl_1AddColumn__III, jint w, jint a, jint fl) {
	column(e, w, a, 4, 0, fl);
}

F(void, tbl_1AddColumn__IIII, jint w, jint f, jint s, jint fl) {
	column(e, w, 0, f, s, fl);
}

// a cell takes what it omits (-1) from its column
static void addcell(JNIEnv *e, jstring t, int a, int f, int s, int fl) {
	int n;
	cell c;
	if (fmt(e, -1, a, f, s, fl))
		return;
	c = col[ncl % nc];
	c.al = a < 0 ? c.al : a;
	c.f = f < 0 ? c.f : f;
	c.s = s < 0 ? c.s : s;
	c.fl = fl < 0 ? c.fl : fl;
	c.t = lat(e, t, &n);
	cel = realloc(cel, ++ncl * sizeof *cel);
	cel[ncl - 1] = c;
}

F(void, tbl_1AddCell__Ljava_lang_String_2, jstring t) {
	addcell(e, t, -1, -1, -1, -1);
}

F(void, tbl_1AddCell__Ljava_lang_String_2I, jstring t, jint a) {
	addcell(e, t, a, -1, -1, -1);
}

F(void, tbl_1AddCell__Ljava_lang_String_2II, jstring t, jint f, jint s) {
	addcell(e, t, -1, f, s, -1);
}

F(void, tbl_1AddCell__Ljava_lang_String_2III, jstring t, jint f, jint s, jint fl) {
	addcell(e, t, -1, f, s, fl);
}

F(void, tbl_1AddDelimiter) {
	if (!bad(e, ncl, 1, ncl))
		cel[ncl - 1].bar = 1;
}

SET(tbl_1SetRowHeight, 0, 255, rowh = v)

static void hline(JNIEnv *e) {
	font(e, 4, 0), rep(e, '-', paperw / 12), rep(e, 10, 1);
}

// the line at p: its length in *n; returns the next one, or NULL
static char *seg(char *p, int ch, int wrap, int *n) {
	int k = *n = strlen(p);
	if (k <= ch)
		return 0;
	if (!wrap || ch < 1)
		return *n = ch, NULL;
	while (k > ch || (k > 0 && p[k] != ' '))
		k--;
	p += (*n = k ? k : ch) + (p[k ? k : ch] == ' ');
	return *p ? p : 0;
}

F(void, tbl_1Print) {
	int fix = 0, na = 0, a, n, ch, l, more, v = tb >> 1 & 1;
	char **cur, *s;
	if (live(e) || fmt(e, -1, 0, 0, 0, 0))
		return;
	for (int c = 0; c < nc; c++)
		col[c].w ? (fix += col[c].w) : na++;
	a = na && paperw > fix ? (paperw - fix) / na : 0;	// auto columns share what is left
	cur = calloc(nc, sizeof *cur);
	if (rowh >= 0)
		CMD("111", 27, '3', rowh);
	if (tb & 1)
		hline(e);
	for (int r = 0; r < ncl; r += nc) {
		for (int c = 0; c < nc; c++)
			cur[c] = r + c < ncl ? cel[r + c].t : "";
		for (more = 1; more;) {	// the lines of a row
			more = 0;
			rep(e, '|', v);
			for (int c = 0; c < nc; c++) {
				cell *x = r + c < ncl ? cel + r + c : col + c;
				ch = ((col[c].w ? col[c].w : a) - (tb & 4 ? 2 : 0)) / ((x->f < 4 ? 9 : 12) << (x->f & 1));
				s = cur[c] ? cur[c] : "";
				more |= !!(cur[c] = seg(s, ch < 0 ? 0 : ch, x->fl & 1, &n));
				l = (ch - n) * x->al / 2;
				font(e, x->f, x->s);
				rep(e, ' ', l);
				put(e, s, n);
				rep(e, ' ', ch - n - l);
				rep(e, '|', x->bar);
			}
			rep(e, '|', v);
			rep(e, 10, 1);
		}
	}
	if (tb & 1)
		hline(e);
	free(cur);
	empty();
}

static jbyteArray bytes(JNIEnv *e, const unsigned char *p, int n) {	// NULL for n < 0
	jbyteArray a = n < 0 ? 0 : (*e)->NewByteArray(e, n);
	if (a)
		(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
	return a;
}

// BAR_ names by type, '|' after each
static const char bars[] = "|Code 39|Codabar|Code 128|Discrete 2 of 5|IATA 2 of 5|Interleaved 2 of 5|Code 93|UPC-A|UPC-E|EAN-8|"
	"EAN-13|Code 11||MSI|EAN-128|UPC-E1|PDF417||Code 39 Full ASCII||Trioptic Code 39|Bookland EAN|"
	"Coupon Code||ISBT 128||Data Matrix|QR Code|Composite|US Postnet||Code 32|ISBT 128 Concatenated|"
	"Japan Postal|Australian Postal|Signature||Canadian Postal|UK Postal|Macro PDF||||||||RSS-14|"
	"RSS Limited|RSS Expanded|";

F(jstring, barcodeType2Text, jint t) {
	char s[40] = "Unknown";
	const char *p = bars;
	for (int i = t & 63; i-- > 0 && *p;)
		p = strchr(p, '|') + 1;
	if (t >= 0 && t < 192 && *p != '|' && *p)
		sprintf(s, "%.*s%s", (int)strcspn(p, "|"), p, t < 64 ? "" : t < 128 ? " + 2" : " + 5");
	return (*e)->NewStringUTF(e, s);
}

F(jbyteArray, scanBarcode) {
	int n = req(e, 'B', 0, 0, 0);
	return bytes(e, rb, n ? n : -1);
}

F(jobjectArray, readCardTracks, jint t) {
	jobjectArray a = 0;
	int n = (wait += t, RQ('M', 0, 0, "4", t));
	wait = 5000;
	if (n > 0)	// tracks 1, 2, 3 each ending in NUL, empty if not read
		a = (*e)->NewObjectArray(e, 3, (*e)->FindClass(e, "java/lang/String"), 0);
	for (int i = 0, k = 0; i < 3 && k < n; k += strlen((char *)rb + k) + 1, i++)
		if (rb[k])
			(*e)->SetObjectArrayElement(e, a, i, (*e)->NewStringUTF(e, (char *)rb + k));
	return a;
}

static char *trim(char *s) {
	char *x = s + strlen(s);
	while (x > s && x[-1] == ' ')
		*--x = 0;
	return s + strspn(s, " ");
}

static void field(JNIEnv *e, jobject d, const char *f, const char *v) {
	(*e)->SetObjectField(e, d, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, d), f, "Ljava/lang/String;"), v ? (*e)->NewStringUTF(e, v) : 0);
}

static void seti(JNIEnv *e, jobject d, const char *f, int v) {
	(*e)->SetIntField(e, d, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, d), f, "I"), v);
}

F(jobject, extractCardData, jobjectArray a) {
	char t[2][80] = { "", "" }, num[80], nm[80] = "", x[80] = "", *l, *p;
	jobject d;
	int m;
	for (int i = 0, n; a && i < 2 && i < (*e)->GetArrayLength(e, a); i++) {
		jstring s = (*e)->GetObjectArrayElement(e, a, i);
		if (s && (n = (*e)->GetStringLength(e, s)) < 80)
			(*e)->GetStringUTFRegion(e, s, 0, n, t[i]);
	}
	// track 1: %B<number>^<LAST>/<FIRST>^<YYMM>...?, else track 2: ;<number>=<YYMM>...?
	if (sscanf(t[0] + (*t[0] == '%'), "B%79[^^]^%79[^^]^%79s", num, nm, x) < 2
			&& (*nm = 0, sscanf(t[1] + (*t[1] == ';'), "%79[^=]=%79s", num, x)) < 2)
		return 0;
	field(e, d = (*e)->AllocObject(e, (*e)->FindClass(e, "com/mirivo/printers/MagneticCardData")), "cardholder_number", num);
	if (*nm) {
		field(e, d, "cardholder_name", l = trim(nm));
		if ((p = strchr(l, '/')))
			*p++ = 0;
		field(e, d, "last_name", trim(l));
		field(e, d, "first_name", p ? trim(p) : 0);
	}
	m = strspn(x, "0123456789") >= 4 ? (x[2] - '0') * 10 + x[3] - '0' : 0;
	seti(e, d, "expire_year", m >= 1 && m <= 12 ? 2000 + (x[0] - '0') * 10 + x[1] - '0' : -1);
	seti(e, d, "expire_month", m >= 1 && m <= 12 ? m : 0);
	return d;
}

REQ(sc_1Init, 'c')
REQ(sc_1Close, 'z')

F(jbyteArray, sc_1Reset) {
	return bytes(e, rb, req(e, 'r', 0, 0, 0));
}

F(jobject, sc_1APDU, jint cla, jint ins, jint p1, jint p2, jbyteArray a, jint le, jint slot, jint t) {
	int n;
	unsigned char *b = arr(e, a, &n);
	jclass c = (*e)->FindClass(e, "com/mirivo/printers/SmartCardReply");
	jobject r = 0;
	if (!bad(e, cla | ins | p1 | p2 | n, 0, 255) && !bad(e, le, 0, 256)
			&& (wait += t, n = RQ('a', b, n, "111112", cla, ins, p1, p2, slot, le)) >= 2) {	// response, SW1 SW2
		(*e)->SetObjectField(e, r = (*e)->AllocObject(e, c), (*e)->GetFieldID(e, c, "data", "[B"), bytes(e, rb, n - 2));
		seti(e, r, "ST1", rb[n - 2]);
		seti(e, r, "ST2", rb[n - 1]);
	}
	wait = 5000;
	free(b);
	return r;
}

F(jint, mf_1GetStatus) {
	return mfs;
}

REQ(mf_1Init, 'm')
REQ(mf_1Close, 'n')

F(jobjectArray, mf_1RequestCards) {	// reply: length and serial a card
	int n = req(e, 'q', 0, 0, 0), k = 0, i;
	jobjectArray a;
	if (n < 0)
		return 0;
	for (i = 0; i < n; i += rb[i] + 1)
		k++;
	a = (*e)->NewObjectArray(e, k, (*e)->FindClass(e, "[B"), 0);
	for (i = k = 0; i < n; i += rb[i] + 1)
		(*e)->SetObjectArrayElement(e, a, k++, bytes(e, rb + i + 1, rb[i]));
	return a;
}

// request of a head and a byte array of n1 or n2 bytes
static void with(JNIEnv *e, int op, int nh, jbyteArray a, int n1, int n2) {
	int n;
	unsigned char *b = arr(e, a, &n);
	n == n1 || n == n2 ? req(e, op, nh, b, n) : thr(e, IAE, "Wrong data length");
	free(b);
}

F(void, mf_1SelectCard, jbyteArray a) {
	with(e, 's', 0, a, 4, 7);
}

F(void, mf_1AuthByKey, jchar k, jint b, jbyteArray a) {
	if (!bad(e, k == 'A' || k == 'B', 1, 1) && !bad(e, b, 0, 255))
		with(e, 'k', pk(sb, "11", k, b), a, 6, 6);
}

F(jbyteArray, mf_1Read, jint b) {
	return bytes(e, rb, bad(e, b, 0, 255) ? -1 : RQ('g', 0, 0, "1", b));
}

F(void, mf_1Write, jint b, jbyteArray a) {
	if (!bad(e, b, 0, 255))
		with(e, 'w', pk(sb, "1", b), a, 16, 16);
}

F(void, mf_1WriteValue, jint b, jlong v) {	// value, ~value, value, block, ~block, block, ~block
	if (!bad(e, b, 0, 255))
		RQ('w', 0, 0, "14441111", b, (int)v, ~(int)v, (int)v, b, ~b, b, ~b);
}

F(void, mf_1ValueOperation, jint op, jint b, jint t, jlong v) {
	if (!bad(e, op, 0xC0, 0xC2) && !bad(e, b | t, 0, 255))
		RQ('v', 0, 0, "1114", op, b, t, (int)v);
}

F(jlong, mfr_1GetSerial) {	// serial bytes as a big-endian number
	jlong s = 0;
	for (int i = 0, n = req(e, 'u', 0, 0, 0); i < n; i++)
		s = s << 8 | rb[i];
	return s;
}
