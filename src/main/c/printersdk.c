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

#define F(r, n, ...) JNIEXPORT r JNICALL Java_com_mirivo_printers_PrinterSDKImpl_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)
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
