import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes a barcode from a camera image by turning it to a gray map and running thresholding,
 * filtering, region search and frame search, retrying at smaller sizes.
 */
public class ImageDecoder {
	private void toGrayscale(Image srcImage, short pixels[], int width, int height) {
		int r, g, b, p = 0, py = 0, px = 0, xs = 0, n = 0;
		int j = 0, k, i, rgbarray[] = new int[3 * width];
		for (i = 0; i < height; i++) {
			// a failing row is skipped, the remaining rows are still read
			try {
				// The buffer holds three rows but only the first row is filled and read, one row
				// per call.
				srcImage.getRGB(rgbarray, px, width, xs, py + i, width, 1);
				for (j = 0, k = 0; j < width; j++) {
					// Gray value is the mean of red and green; blue is read but not used, so a
					// pure blue pixel gives 0.
					p = rgbarray[k++] & 0xFFFFFF; // A is cut away
					b = (p & 0xFF);
					r = (p & 0xFF0000) >> 16;
					g = (p & 0xFF00) >> 8;
					pixels[n++] = (short) ((r + g) >> 1);
				}
			} catch (Exception ignored) {
			}
		}
	}

	public String decode(Image img) {
		String barcode = null;
		int status = -1;
		DecodeState state = null;
		if (img == null) {
			return barcode;
		}
		Image temp = Image.createImage(img);
		short[] pixels = new short[img.getWidth() * img.getHeight()];
		state = new DecodeState();
		// Up to four passes: the first at the original size, then three ever smaller sizes; the
		// loop stops once decodeImage returns 0.
		for (int i = 0; i < 4 && status != 0; status = decodeImage(state), i++) {
			// a return code of 0 means the code was decoded
			if (i == 1) {
				// Portrait images get the smaller number as width so the aspect is kept roughly,
				// for example 120 by 160.
				if (temp.getHeight() > temp.getWidth()) {
					img = scaleImage(temp, 120, 160);
				} else {
					img = scaleImage(temp, 160, 120);
				}
			} else if (i == 2) {
				if (temp.getHeight() > temp.getWidth()) {
					img = scaleImage(temp, 110, 150);
				} else {
					img = scaleImage(temp, 150, 110);
				}
			} else if (i == 3) {
				if (temp.getHeight() > temp.getWidth()) {
					img = scaleImage(temp, 100, 140);
				} else {
					img = scaleImage(temp, 140, 100);
				}
			}
			// The pixel array is rebuilt for each pass because the scaled image has a new size.
			pixels = new short[img.getWidth() * img.getHeight()];
			toGrayscale(img, pixels, img.getWidth(), img.getHeight());
			resetState(state);
			// Format 2 marks the data as gray, so no color conversion runs; decode flags 2 ask for
			// frame search.
			configure(state, pixels, 2, img.getWidth(), img.getHeight(), 2);
		}
		// textLength holds the decoded length; the table is cut to that many chars.
		if (status == 0 && state.textLength > 0) {
			char[] chars = new char[state.table.length];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) state.table[i];
			}
			barcode = String.valueOf(chars, 0, state.textLength);
		}
		return barcode;
	}

	private Image scaleImage(Image src, int newWidth, int newHeight) {
		int width = newWidth;
		int height = src.getHeight();
		Image temp = Image.createImage(width, height);
		Graphics g = temp.getGraphics();
		// First do the horizontal deflation, fx is horizontal division factor
		int fx = (src.getWidth() << 16) / newWidth;
		int fy = (src.getHeight() << 16) / newHeight;
		int delta = fx / 2; // pixels to take from right at the beginning
		// Each target column is drawn through a one pixel clip, shifting the source so the sampled
		// column lands on it.
		for (int i = 0; i < newWidth; i++) {
			g.setClip(i, 0, 1, height);
			g.drawImage(src, i - (delta >> 16), 0, Graphics.LEFT | Graphics.TOP);
			delta += fx;
		}
		width = newWidth;
		height = newHeight;
		// The second pass scales rows from the width scaled image into the final size.
		src = Image.createImage(width, height);
		g = src.getGraphics();
		delta = fy / 2; // pixels to take from bottom at the beginning
		for (int i = 0; i < newHeight; i++) {
			g.setClip(0, i, width, 1);
			g.drawImage(temp, 0, i - (delta >> 16), Graphics.LEFT | Graphics.TOP);
			delta += fy;
		}
		return src;
	}

	public short resetState(DecodeState state) {
		state.tableSize = 2062;
		// Table length follows the tableSize set on the line above, 2062 entries.
		state.table = new short[state.tableSize];
		state.textLength = 0;
		int[] his = state.history;
		for (int i = 0; i < his.length; i++) {
			his[i] = -1;
		}
		state.flags = 0;
		state.source = new ScanBuffer();
		state.handler = new ScanCounter();
		state.context = new BitCounter();
		state.source.size = 0;
		state.source.head = 0;
		state.source.tail = 0;
		state.source.index = 0;
		state.source.count = 0;

		state.handler.count = 0;
		state.context.count = 0;
		return 1;
	}

	public int configure(DecodeState state, short bitmap[], int format, int width, int height, int decodeFlags) {
		if (bitmap == null || state == null) {
			return 1;
		}
		state.values = bitmap;
		state.format = format; // color or gray scale

		state.width = width;
		state.height = height;
		/* image width & height */
		if ((width <= 0) || (height <= 0) || (width > 320) || (height > 320)) {
			return 4;
		}
		/* at least one decode flag must be set */
		if ((decodeFlags & 7) == 0) {
			return 6;
		}
		state.decodeFlags = decodeFlags;
		state.flags = 0;
		state.textLength = 0;

		return 0;
	}

	public int decodeImage(DecodeState state) {
		int[] totalRegion = new int[1];
		totalRegion[0] = 0;
		int[] status = new int[1];
		short[] rgb_buffer;
		short[] gray_buffer = state.values;
		int color_format = state.format;
		int height = state.height;
		int width = state.width;
		int pixelcount = height * width;
		/* convert R,G,B color format to grayscale */
		if (color_format == 2) {
			rgb_buffer = state.values;; /* skip color conversion */
		} else {
			rgb_buffer = new short[pixelcount];
			status[0] = ImageAlgorithms.getInstance().convertFormat(rgb_buffer, gray_buffer, height, width, color_format);
		}
		/* 2D Digital Thresholding and Edge Detection */
		short bitmap[] = new short[pixelcount];
		// A set bit 4 in the limit ends decoding at once with code 1.
		if ((state.decodeFlags & 4) > 0) {
			return 1;
		}
		status[0] = ImageAlgorithms.getInstance().thresholdAdaptive(rgb_buffer, bitmap, height, width, 5, 5);
		if (status[0] != 0) {
			rgb_buffer = null;
			gray_buffer = null;
			return status[0];
		}
		/* Median Filtering */
		short binary[] = new short[pixelcount];
		status[0] = ImageAlgorithms.getInstance().smoothImage(rgb_buffer, bitmap, binary, height, width, 2, 4);
		if (status[0] != 0) {
			bitmap = null;
			rgb_buffer = null;
			gray_buffer = null;
			return status[0];
		}
		/* Finder Pattern Detection and Alignment Pattern Regression */
		IndexPair regionlist = new IndexPair();
		short region[] = new short[pixelcount];
		regionlist = ImageAlgorithms.getInstance().findRegions(binary, region, height, width, totalRegion, regionlist, status);
		if (status[0] != 0) {
			return status[0];
		}
		// Without bit 2 the image is processed but no symbol is searched, so the result is 1.
		if ((state.decodeFlags & 2) > 0)
		{
			/* Symbol Selection and Sequencing */
			status[0] = GridDetector.getInstance().searchFrames(state, rgb_buffer, height, width, totalRegion[0],
					regionlist, binary, region);
			return status[0];
		} else {
			return 1; // no data to decode
		}
	}
} // End of Class
