/*
 * Blurs a bitmap with a box filter that runs one horizontal pass and then one vertical pass over a
 * packed ARGB pixel array. The pixels move from `pixels` into `tmp` and back again. A pass always
 * reads from one array and writes the other, so a pass never reads pixels it has already averaged.
 */
package com.zl.bulogame.util;

import android.graphics.Bitmap;

public class BlurUtil {

	/**
	 * 盒式模糊 (横向再纵向各一遍, 半径 radius 像素).
	 * @param reuse true 时直接改写传入的 bitmap (须可改写), 否则在其副本上模糊
	 */
	public static Bitmap blur(Bitmap source, int radius, boolean reuse) {
		// With reuse the pixels are written back into `source` itself. Otherwise the result goes
		// into a mutable ARGB_8888 copy and `source` is left as it was.
		Bitmap bitmap = reuse ? source : source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// First pass runs along rows: each of the h lines starts at y*w, and neighbours are 1
		// apart.
		boxPass(pixels, tmp, w, h, radius, 1, w);
		// Second pass runs down columns, reading the row-blurred tmp: each of the w lines starts
		// at column x, and neighbours are w apart.
		boxPass(tmp, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** 沿一个方向取 [i-r, i+r] 的平均; len 为该方向长度, step 为其上相邻像素的下标差, lineStep 为相邻两行的下标差. */
	private static void boxPass(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped to the line, so edge pixels average fewer samples. For
				// example, with r=1, i=0 uses k=0..1 and n=2.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int c = in[base + k * step];
					// `>>>` keeps alpha unsigned; the other channels are masked to 0..255 instead.
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
