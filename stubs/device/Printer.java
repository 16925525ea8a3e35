package device;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Semaphore;

/*
 * Stand-in for the printer (a device): a TCP server on the port given that prints and logs one line a
 * command received (a raster as rows of '#' and '.') and answers requests from its fields
 */
public class Printer extends Thread {
	// what follows a command: 1 or 2 bytes, c a char, n or N a length (1 or 2 bytes) and data
	static final String ARGS = ",ESC d 1,ESC a 1,ESC V 1,ESC { 1,ESC ! 1,ESC 4 1,ESC 3 1,ESC T 1,GS B 1,GS w 1,GS h 1,GS H 1,"
			+ "ESC W 2222,GS L 2,GS ( cN,GS k 1n,GS v c122,FS p 11,";
	public final ServerSocket server;
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	public final Semaphore ended = new Semaphore(0); // released when a connection ends
	// INFO_ values: battery mV and %, temperature C and F, version, model, paper mm, page height
	public int[] info = { 7400, 80, 30, 86, 101, 5, 48, 800 };
	public int status, blackMark = 104; // status: 1 no paper, 2 battery low, 4 charger on, 8 head hot
	public String lacks = ""; // requests the printer does not support
	public byte[] serial = { 0x0A, 0x1B, 0x2C };
	public byte[] barcode; // the next scanned: BAR_ type, data
	public String[] tracks; // the next card's tracks
	public byte[] atr = { 0x3B, 0x02, 0x14, 0x50 }; // smart card's, null for none
	public byte[] card = { 0x11, 0x22, 0x33, 0x44 }; // a Mifare 1K card's serial and blocks
	public final byte[][] blocks = new byte[64][16];
	int sector = -1; // the sector authenticated
	byte[] logo; // rows, logoW dots wide
	int logoW;
	final StringBuilder text = new StringBuilder();

	public Printer(int port) throws IOException {
		for (int i = 3; i < 64; i += 4) // sector trailers: key A, access bits, key B
			blocks[i] = new byte[] { -1, -1, -1, -1, -1, -1, -1, 7, -128, 105, -1, -1, -1, -1, -1, -1 };
		server = new ServerSocket(port);
		setDaemon(true);
		start();
	}

	public static void main(String[] a) throws Exception {
		new Printer(Integer.parseInt(a[0])).join();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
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
			if (b != 27 && b != 29 && b != 28) {
				if (b == 10)
					add("LF");
				else
					text.append((char) b);
				continue;
			}
			int c = in.readUnsignedByte();
			String k = (b == 27 ? "ESC " : b == 29 ? "GS " : "FS ") + (c == 12 ? "FF" : (char) c + "");
			int i = ARGS.indexOf("," + k + " ");
			String spec = i < 0 ? "" : ARGS.substring(i + k.length() + 2, ARGS.indexOf(',', i + 1));
			StringBuilder l = new StringBuilder(k);
			int[] v = new int[spec.length()];
			for (i = 0; i < v.length; i++) {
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
		int s = lacks.indexOf(op) >= 0 || "TtK".indexOf(op) >= 0 && info[5] != 3 && info[5] != 5 ? 1 : reply(op, d, r);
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
		case 'B' -> {
			if (barcode != null)
				r.writeBytes(barcode);
			barcode = null;
		}
		case 'M' -> {
			for (String t : tracks == null ? new String[0] : tracks)
				r.writeBytes(((t == null ? "" : t) + "\0").getBytes());
			tracks = null;
		}
		case 'c', 'z', 'r', 'a' -> {
			if (atr == null)
				return -1;
			if (op == 'r')
				r.writeBytes(atr);
			if (op == 'a') { // the data back, at most le bytes, then 90 00
				r.write(d, 7, Math.min(le(d, 5, 2), d.length - 7));
				r.write(0x90);
				r.write(0);
			}
		}
		case 'q' -> {
			r.write(card.length);
			r.writeBytes(card);
		}
		case 'u' -> r.writeBytes(card);
		case 's' -> {
			return Arrays.equals(d, card) ? 0 : -1;
		}
		case 'k' -> {
			int k = d[0] == 'A' ? 0 : 10;
			sector = Arrays.equals(blocks[d[1] | 3], k, k + 6, d, 2, 8) ? d[1] / 4 : -1;
			return sector < 0 ? -10 : 0;
		}
		case 'g', 'w', 'v' -> {
			int b = d[op == 'v' ? 1 : 0], v = le(blocks[b], 0, 4);
			if (b / 4 != sector || op == 'v' && d[2] / 4 != sector)
				return -13;
			if (op == 'g')
				r.writeBytes(blocks[b]);
			if (op == 'w')
				blocks[b] = Arrays.copyOfRange(d, 1, 17);
			if (op == 'v') { // value block: value, ~value, value, address bytes
				if (v != le(blocks[b], 8, 4) || ~v != le(blocks[b], 4, 4))
					return -14;
				v += d[0] == (byte) 0xC0 ? le(d, 3, 4) : d[0] == (byte) 0xC1 ? -le(d, 3, 4) : 0;
				byte[] t = blocks[d[2]] = blocks[b].clone();
				for (int i = 0; i < 12; i++)
					t[i] = (byte) ((i / 4 == 1 ? ~v : v) >> i % 4 * 8);
			}
		}
		case 'L' -> {
			logoW = le(d, 0, 2);
			logo = Arrays.copyOfRange(d, 4, d.length);
		}
		}
		return 0;
	}
}
