package device;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the printer (a device): a TCP server that parses the SDK's ESC/POS stream and
 * requests, prints one line a command (a raster as rows of '#' and '.'), keeps the lines in log
 * and answers the requests from its fields. Run: java -cp target/classes device.Printer 9100 [model [paper mm]]
 */
public class Printer extends Thread {
	static final Set<String> ONE = Set.of("ESC d", "ESC a", "ESC V", "ESC {", "ESC !", "ESC 4", "ESC 3", "ESC T",
			"GS B", "GS w", "GS h", "GS H");
	public final ServerSocket server;
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	public final Semaphore ended = new Semaphore(0); // released when a connection ends
	/** INFO_ values: battery mV, battery %, temperature C and F, version, model, paper mm, page height */
	public int[] info = { 7400, 80, 30, 86, 101, 5, 48, 800 };
	public int status, blackMark = 104; // status: 1 no paper, 2 battery low, 4 charger on, 8 head hot
	public String ops = "SINOPFLTtKfex"; // requests the printer supports
	public byte[] serial = { 0x0A, 0x1B, 0x2C };
	byte[] logo; // loaded logo rows, logoW dots wide
	int logoW;
	final StringBuilder text = new StringBuilder();

	public Printer(int port) throws IOException {
		server = new ServerSocket(port);
		setDaemon(true);
		start();
	}

	public static void main(String[] a) throws Exception {
		Printer p = new Printer(Integer.parseInt(a[0]));
		for (int i = 1; i < a.length; i++)
			p.info[i + 4] = Integer.parseInt(a[i]);
		p.join();
	}

	public void run() {
		for (;;) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException x) {
				return;
			}
			try (s) {
				serve(new DataInputStream(new BufferedInputStream(s.getInputStream())), s.getOutputStream());
			} catch (IOException x) { // the connection ended
			}
			add(null);
			ended.release();
		}
	}

	void add(String l) {
		if (text.length() > 0) {
			String t = text.toString();
			text.setLength(0);
			add(t);
		}
		if (l != null) {
			System.out.println(l);
			log.add(l);
		}
	}

	static String str(byte[] d) {
		StringBuilder s = new StringBuilder();
		for (byte b : d)
			s.append(b >= 32 && b < 127 ? (char) b + "" : "<" + (b & 255) + ">");
		return s.toString();
	}

	static int le(byte[] d, int i, int n) {
		int v = 0;
		while (n-- > 0)
			v |= (d[i + n] & 255) << 8 * n;
		return v;
	}

	void serve(DataInputStream in, OutputStream out) throws IOException {
		for (;;) {
			int b = in.readUnsignedByte();
			if (b == 16) {
				answer(in, out);
				continue;
			}
			if (b == 10)
				add("LF");
			if (b != 27 && b != 29 && b != 28) {
				if (b != 10)
					text.append((char) b);
				continue;
			}
			int c = in.readUnsignedByte();
			String k = (b == 27 ? "ESC " : b == 29 ? "GS " : "FS ") + (c == 12 ? "FF" : (char) c + "");
			String spec = ONE.contains(k) ? "1" : k.equals("ESC W") ? "2222" : k.equals("GS L") ? "2"
					: k.equals("GS (") ? "cN" : k.equals("GS k") ? "1n" : k.equals("GS v") ? "c122" : k.equals("FS p") ? "11" : "";
			StringBuilder l = new StringBuilder(k);
			int[] v = new int[spec.length()];
			for (int i = 0; i < v.length; i++) {
				char t = spec.charAt(i);
				v[i] = in.readUnsignedByte() | (t == '2' || t == 'N' ? in.readUnsignedByte() << 8 : 0);
				byte[] d = new byte[t == 'n' || t == 'N' ? v[i] : 0];
				in.readFully(d);
				l.append(' ').append(d.length > 0 ? str(d) : t == 'c' ? (char) v[i] + "" : v[i] + "");
			}
			add(l.toString());
			if (k.equals("GS v")) {
				byte[] r = new byte[v[2] * v[3]];
				in.readFully(r);
				rows(r, v[2]);
			}
			if (k.equals("FS p") && logo != null)
				rows(logo, (logoW + 7) / 8);
		}
	}

	void rows(byte[] r, int w) {
		for (int y = 0; y < r.length / w; y++) {
			StringBuilder s = new StringBuilder();
			for (int x = 0; x < w * 8; x++)
				s.append((r[y * w + x / 8] << x % 8 & 128) != 0 ? '#' : '.');
			add(s.toString());
		}
	}

	void answer(DataInputStream in, OutputStream out) throws IOException {
		int op = in.readUnsignedByte();
		byte[] d = new byte[Integer.reverseBytes(in.readInt())];
		in.readFully(d);
		add("DLE " + (char) op + " " + str(d));
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		int m = info[5], s = ops.indexOf(op) < 0 || "TtK".indexOf(op) >= 0 && m != 3 && m != 5
				|| "fex".indexOf(op) >= 0 && m != 5 ? 1 : reply(op, d, r);
		out.write(s);
		new DataOutputStream(out).writeInt(Integer.reverseBytes(r.size()));
		r.writeTo(out);
		out.flush();
	}

	int reply(int op, byte[] d, ByteArrayOutputStream r) {
		switch (op) {
		case 'S' -> r.write(status);
		case 'I' -> {
			for (int i = 0; i < 4; i++)
				r.write(info[d[0]] >> 8 * i);
		}
		case 'N' -> r.writeBytes(serial);
		case 't' -> blackMark = d[0] & 255;
		case 'T', 'K' -> r.write(blackMark);
		case 'L' -> {
			logoW = le(d, 0, 2);
			logo = Arrays.copyOfRange(d, 4, d.length);
		}
		}
		return 0;
	}
}
