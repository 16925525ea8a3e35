/*
 * JNI library of com.mirivo.printers: ESC/POS and requests to the printer over TCP (printer.address = host:port)
 * Request: DLE op len(4) data; reply: status(1) len(4) data (status 0 done, 1 unsupported, < 0 device error)
 * S status  I info  N serial  O off  P intensity  F font  L logo  T/t/K black mark  f/e/x page
 * B scan  M card tracks  c/z/r/a smart card  m/n/q/s/k/g/w/v/u Mifare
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

static int fd = -1, on, nl, model, paperw, wait = 5000, mfs, bsc = 3, bht = 162, btx = 2;
static unsigned char ob[4096], rb[4096], sb[64];	// output buffer, reply, command being built
static jobject *ls;	// listeners

static int thr(JNIEnv *e, const char *c, const char *m) {
	(*e)->ThrowNew(e, (*e)->FindClass(e, c), m);
	return -1;
}

static int bad(JNIEnv *e, int v, int lo, int hi) {
	return v < lo || v > hi ? thr(e, IAE, "Argument out of range") : 0;
}

// packs ints as 1, 2 or 4 bytes little-endian, as the format says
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

static int live(JNIEnv *e) {
	return fd < 0 ? thr(e, IOE, "Not connected") : 0;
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

// request: head (nh bytes in sb) and tail; returns the reply length in rb, or -1 with an exception
static int req(JNIEnv *e, int op, int nh, const void *t, int nt) {
	unsigned char h[6];
	char m[32];
	int n = pk(h, "114", 16, op, nh + nt), s;
	if (put(e, h, n) || put(e, sb, nh) || put(e, t, nt) || flushb(e) || rd(e, h, 5))
		return -1;
	s = (signed char)h[0];
	if (strchr("mnqskgwvu", op))
		mfs = s;
	if ((n = le(h + 1)) < 0 || n > sizeof rb)
		return fail(e);
	if (rd(e, rb, n))
		return -1;
	sprintf(m, "Printer error %d", s);
	return s == 1 ? thr(e, UOE, "Not supported by the printer") : s ? thr(e, IOE, m) : n;
}

F(void, connect) {
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jstring a = (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;"), (*e)->NewStringUTF(e, "printer.address"));
	struct addrinfo *ai, hint = { .ai_socktype = SOCK_STREAM };
	char h[256] = "", *p;
	if (a) {
		const char *u = (*e)->GetStringUTFChars(e, a, 0);
		snprintf(h, sizeof h, "%s", u);
		(*e)->ReleaseStringUTFChars(e, a, u);
	}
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

F(void, turnOff) {
	req(e, 'O', 0, 0, 0);
}

F(void, lineFeed__) {
	if (!CMD("1", 10))
		flushb(e);
}

F(void, lineFeed__I, jint n) {
	if (!bad(e, n, 0, 255) && !CMD("111", 27, 'd', n))
		flushb(e);
}

F(void, feedPaper) {
	if (!CMD("11", 29, 12))
		flushb(e);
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

// copy of a byte array (empty for null), length in *n
static unsigned char *arr(JNIEnv *e, jbyteArray a, int *n) {
	unsigned char *b = malloc((*n = a ? (*e)->GetArrayLength(e, a) : 0) + 1);
	if (a)
		(*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)b);
	return b;
}

static int font(JNIEnv *e, int f, int s) {
	return CMD("111111111", 27, '!', (f < 4) | (s & 1) << 3 | (f & 2) << 3 | (f & 1) << 5 | (s & 4) << 5,
		27, '4', s >> 1 & 1, 29, 'B', s >> 3 & 1);
}

F(void, setAlign, jint a) {
	if (!bad(e, a, 0, 2))
		CMD("111", 27, 'a', a);
}

F(void, setTextRotation, jint r) {
	if (!bad(e, r, 0, 2))
		r == 2 ? CMD("111", 27, '{', 1) : CMD(r ? "111" : "111111", 27, 'V', r, 27, '{', 0);
}

F(void, setBarcodeScale, jint s) {
	if (!bad(e, s, 2, 4))
		bsc = s;
}

F(void, setBarcodeHeight, jint h) {
	if (!bad(e, h, 32, 256))
		bht = h;
}

F(void, setBarcodeText, jint t) {
	if (!bad(e, t, 0, 3))
		btx = t;
}

F(void, setIntensity, jint n) {
	if (!bad(e, n, 0, 5))
		RQ('P', 0, 0, "1", n);
}

F(void, setFont, jint f, jint s) {
	if (!bad(e, f, 0, 7) && !bad(e, s, 0, 15))
		font(e, f, s);
}

F(void, setLineSpace, jint n) {
	if (!bad(e, n, 0, 255))
		CMD("111", 27, '3', n);
}

F(void, setLeftMargin, jint n) {
	if (!bad(e, n, 0, 65535))
		CMD("112", 29, 'L', n);
}

static void barcode(JNIEnv *e, int t, const unsigned char *d, int n) {
	unsigned char p[260];
	int m = 2, num = n % 2 == 0;
	if (bad(e, t, 0, 11) || bad(e, n, 1, t == 9 ? 65532 : 255))
		return;
	if (t > 9) {	// code set C for digit pairs, else B; FNC1 after it for EAN 128
		for (int i = 0; i < n; i++)
			num &= d[i] >= '0' && d[i] <= '9';
		memcpy(p, num ? "{C{1" : "{B{1", t == 11 ? (m = 4) : 2);
		for (int i = 0; i < n; i += 1 + num)
			p[m++] = num ? (d[i] - '0') * 10 + d[i + 1] - '0' : d[i];
		if (bad(e, m, 1, 255))
			return;
		d = p, n = m;
	}
	if (CMD("111111111", 29, 'w', bsc, 29, 'h', bht > 255 ? 255 : bht, 29, 'H', btx))
		return;
	if (t != 9) {
		if (!CMD("1111", 29, 'k', 65 + (t > 8 ? 8 : t), n))
			put(e, d, n);
	} else if (!CMD("1112111", 29, '(', 'k', n + 3, 48, 80, 48) && !put(e, d, n))
		CMD("1112111", 29, '(', 'k', 3, 48, 81, 48);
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

F(void, printLogo, jint m) {
	if (!bad(e, m, 0, 3))
		CMD("1111", 28, 'p', 1, m);
}

static void dot(unsigned char *r, int w, int x, int y) {
	r[y * ((w + 7) / 8) + x / 8] |= 128 >> x % 8;
}

// 1-bit BMP to raster rows (bit 7 leftmost, 1 black), or NULL with IllegalArgumentException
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
	if (r && !CMD("111122", 29, 'v', '0', 0, (w + 7) / 8, h))
		put(e, r, (w + 7) / 8 * h);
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
	int n, z;
	char *b = lat(e, s, &n), *t;
	if (d > 0) {	// zeros in front so one digit stands before the point
		z = n > d ? 0 : d + 1 - n;
		t = malloc(n + z + 2);
		memset(t, '0', z);
		memcpy(t + z, b, n);
		n += z;
		memmove(t + n - d + 1, t + n - d, d);
		t[n++ - d] = '.';
		free(b);
		b = t;
	}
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

F(jint, getBlackMarkTreshold) {
	return req(e, 'T', 0, 0, 0) < 0 ? 0 : rb[0];
}

F(void, setBlackMarkTreshold, jint v) {
	if (!bad(e, v, 0, 255))
		RQ('t', 0, 0, "1", v);
}

F(jint, calibrateBlackMark) {
	return req(e, 'K', 0, 0, 0) < 0 ? 0 : rb[0];
}

static int aw, ah;	// page working area size

static int pg(JNIEnv *e) {
	return live(e) || (model != 5 && thr(e, UOE, "No page mode on this printer"));
}

static int box(JNIEnv *e, int x, int y, int w, int h) {
	return pg(e) || bad(e, x, 0, 65535) || bad(e, y, 0, 65535) || bad(e, w, 1, 65535) || bad(e, h, 1, 65535);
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
	if (!pg(e) && RQ('I', 0, 0, "1", 7) >= 0 && !CMD("11", 27, 'L'))
		N(page_1SetWorkingArea__IIII)(e, o, 0, 0, paperw, le(rb));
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
	if (!box(e, 0, 0, w, h) && !bad(e, b, 0, 65535) && !bad(e, bc, 0, 2) && !bad(e, fc, 0, 2) && !bad(e, r, 0, 65535))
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
	int w, al, f, s, fl, bar;	// width in dots (0 auto), align, font format and style, flags, delimiter after
} cell;
static cell *col, *cel;	// columns, cells of the table
static int tb = -1, nc, ncl, rowh = -1;	// table flags (-1 no table), counts, row height

static void empty(void) {
	while (ncl)
		free(cel[--ncl].t);
	nc = 0;
}

F(jboolean, tbl_1IsSupported) {
	return fd >= 0;
}

F(void, tbl_1Create__I, jint f) {
	if (!bad(e, f, 0, 7))
		empty(), tb = f, rowh = -1;
}

F(void, tbl_1Create__) {
	N(tbl_1Create__I)(e, o, 0);
}

static void column(JNIEnv *e, int w, int a, int f, int s, int fl) {
	if (tb < 0)
		thr(e, IAE, "No table");
	else if (!bad(e, w, 0, 65535) && !bad(e, a, 0, 2) && !bad(e, f, 0, 7) && !bad(e, s, 0, 15) && !bad(e, fl, 0, 1))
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
	if (tb < 0 || !nc ? thr(e, IAE, "No table columns") : bad(e, a, -1, 2) || bad(e, f, -1, 7) || bad(e, s, -1, 15) || bad(e, fl, -1, 1))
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
	ncl ? cel[ncl - 1].bar = 1 : thr(e, IAE, "No cell");
}

F(void, tbl_1SetRowHeight, jint h) {
	if (!bad(e, h, 0, 255))
		rowh = h;
}

static int rep(JNIEnv *e, int c, int n) {
	unsigned char b = c;
	while (n-- > 0)
		if (put(e, &b, 1))
			return 1;
	return 0;
}

static int hline(JNIEnv *e) {
	return font(e, 4, 0) || rep(e, '-', paperw / 12) || rep(e, 10, 1);
}

// the line that starts at p: its length in *n; returns where the next one starts, or NULL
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
	int fix = 0, na = 0, a, n, ch, more;
	char **cur, *s;
	if (live(e) || ((tb < 0 || !nc) && thr(e, IAE, "No table columns")))
		return;
	for (int c = 0; c < nc; c++)
		col[c].w ? (fix += col[c].w) : na++;
	a = na && paperw > fix ? (paperw - fix) / na : 0;	// auto columns share what is left
	cur = calloc(nc, sizeof *cur);
	if ((rowh >= 0 && CMD("111", 27, '3', rowh)) || ((tb & 1) && hline(e)))
		goto end;
	for (int r = 0; r < ncl; r += nc) {
		for (int c = 0; c < nc; c++)
			cur[c] = r + c < ncl ? cel[r + c].t : "";
		for (more = 1; more;) {
			more = 0;
			if ((tb & 2) && rep(e, '|', 1))
				goto end;
			for (int c = 0; c < nc; c++) {
				cell *x = r + c < ncl ? cel + r + c : col + c;
				ch = ((col[c].w ? col[c].w : a) - (tb & 4 ? 2 : 0)) / ((x->f < 4 ? 9 : 12) << (x->f & 1));
				s = cur[c] ? cur[c] : "";
				more |= !!(cur[c] = seg(s, ch < 0 ? 0 : ch, x->fl & 1, &n));
				if (font(e, x->f, x->s) || rep(e, ' ', (ch - n) * x->al / 2) || put(e, s, n)
						|| rep(e, ' ', ch - n - (ch - n) * x->al / 2) || (x->bar && rep(e, '|', 1)))
					goto end;
			}
			if (((tb & 2) && rep(e, '|', 1)) || rep(e, 10, 1))
				goto end;
		}
	}
	if (tb & 1)
		hline(e);
end:
	free(cur);
	empty();
}
