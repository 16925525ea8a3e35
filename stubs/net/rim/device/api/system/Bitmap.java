package net.rim.device.api.system;

// Stand-in for the BlackBerry API Bitmap: an ARGB image in memory, white at start
public class Bitmap {
	final int width, height;
	final int[] argb;

	public Bitmap(int width, int height) {
		this.width = width;
		this.height = height;
		argb = new int[width * height];
		java.util.Arrays.fill(argb, -1);
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public void getARGB(int[] data, int offset, int scanLength, int x, int y, int w, int h) {
		for (int r = 0; r < h; r++)
			System.arraycopy(argb, (y + r) * width + x, data, offset + r * scanLength, w);
	}

	public void setARGB(int[] data, int offset, int scanLength, int x, int y, int w, int h) {
		for (int r = 0; r < h; r++)
			System.arraycopy(data, offset + r * scanLength, argb, (y + r) * width + x, w);
	}
}
