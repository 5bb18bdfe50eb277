/*
 * Static helpers for bitmaps: measuring memory, resizing and center-cropping, rotating, loading
 * from files, resources, URIs and streams, saving as PNG or JPEG, and per-pixel grayscale and
 * Sobel edge filters. Loaders force ARGB_8888; the file, URI and stream loaders return null on
 * failure. Where exceptions are caught they are logged only when BaseU.debug is set.
 */
package common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import androidx.annotation.Nullable;

import common.util.BaseU;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class BitmapU {

	public static long size(Bitmap bm) {
		if (bm == null) return 0;

		// From KitKat the allocation count is used, which covers a reused buffer larger than the
		// current pixels.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				bm.getAllocationByteCount() : bm.getByteCount();
	}

	public static Bitmap scale(Bitmap src, int w, int h) {
		if (src == null) return null;

		int width = src.getWidth();
		int height = src.getHeight();
		// Returns src itself, not a copy, when the size already matches.
		if (width == w && height == h) return src;

		return Bitmap.createScaledBitmap(src, w, h, false);
	}

	public static Bitmap scaleRate(Bitmap src, int w, int h) {
		if (src == null) return null;

		int cropWidth = src.getWidth();
		int cropHeight = src.getHeight();
		// Compares aspect ratios by cross-multiplying in long, without division. Example: 400x300
		// with w=h=100 gives 40000 > 30000, so cropWidth becomes 300 and the crop starts at
		// x=(400-300)/2=50, y=0.
		if ((long)cropWidth * h > (long)cropHeight * w) {
			cropWidth = cropHeight * w / h;
		}
		else if ((long)cropWidth * h < (long)cropHeight * w) {
			cropHeight = cropWidth * h / w;
		}

		if (src.getWidth() == cropWidth && src.getHeight() == cropHeight) return src;

		Bitmap cropped = Bitmap.createBitmap(src, Math.abs(cropWidth - src.getWidth()) / 2,
				Math.abs(cropHeight - src.getHeight()) / 2, cropWidth, cropHeight);

		// Scales to the crop's own size, so the result keeps the w:h ratio but not w by h pixels;
		// in the example above it is 300x300.
		return Bitmap.createScaledBitmap(cropped, cropWidth, cropHeight, false);
	}

	public static Uri save(Bitmap bitmap, String file) {
		return save(bitmap, new File(file));
	}

	/**
	 * Save to file
	 */
	public static Uri save(Bitmap bitmap, File file) {
		if (file == null) return null;

		if (BaseU.debug) BaseU.log(null, "try to save bitmap size: " + size(bitmap));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole PNG is encoded into memory first; the file is created if missing and then
		// overwritten. PNG is lossless, so the quality value of 80 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
		try {
			if (!file.exists() && !file.createNewFile()) return null;
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(os.toByteArray());
			}

			if (BaseU.debug) BaseU.log(null, "save bitmap size: " + os.size());

			os.close();
		} catch (Exception e) {
			if (BaseU.debug) BaseU.log(null, e.toString());
			return null;
		}
		return Uri.fromFile(file);
	}

	/**
	 * Rotate bitmap around its center
	 *
	 * @param degree  the degree of rotation.
	 */
	public static Bitmap rotate(Bitmap src, int degree) {
		// Shifting right by one halves each size, so the pivot is the center, rounded down for odd
		// sizes.
		return rotate(src, degree, src.getWidth() >> 1, src.getHeight() >> 1);
	}

	/**
	 * Rotate bitmap at pivot x, y
	 */
	public static Bitmap rotate(Bitmap src, float degree, int pivotX, int pivotY) {
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree, pivotX, pivotY);
			// If creating the rotated bitmap throws, the untouched src is returned.
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		} catch (Exception e) {
			if (BaseU.debug) BaseU.logex(BitmapU.class, e);
		}

		return src;
	}

	/**
	 * Load bitmap from file
	 */
	public static Bitmap load(File file) {
		if (file == null) return null;
		return load(file.getPath());
	}

	/**
	 * Load bitmap from res
	 */
	public static Bitmap load(Context ctx, int id) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeResource(ctx.getResources(), id, opts);
	}

	public static Bitmap load(String file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(file, opts);
		} catch (Exception e) {
			if (BaseU.debug) BaseU.logex(BitmapU.class, e);
		}

		return bitmap;
	}

	/**
	 * Load bitmap from uri
	 */
	public static Bitmap load(Context ctx, Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = load(ctx.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			if (BaseU.debug) BaseU.logex(BitmapU.class, e);
		}
		return bitmap;
	}

	public static Bitmap load(InputStream is) {
		Bitmap bitmap = null;
		// Try-with-resources on the parameter closes the caller's stream, including the one opened
		// by the URI loader.
		try (is) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeStream(is, null, opts);
		} catch (Exception e) {
			if (BaseU.debug) BaseU.logex(BitmapU.class, e);
		}
		return bitmap;
	}

	/**
	 * Save bitmap to file as JPEG
	 */
	public static void save(Bitmap bmp, File file, boolean append) {
		try {
			if (!file.exists() && !file.createNewFile()) return;
			// With append true the JPEG bytes are written after the existing content, which stays
			// in place.
			try (OutputStream out = new FileOutputStream(file, append)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (Exception e) {
			if (BaseU.debug) BaseU.logex(BitmapU.class, e);
		}
	}

	/**
	 * Convert bitmap to gray scale
	 *
	 * @param out  reuse the pixels a bitmap if it's "mutable".
	 * @param src  the src bitmap will be gray scale.
	 */
	public static Bitmap grayscale(@Nullable Bitmap out, Bitmap src) {
		if (src == null) return null;
		// out is reused only if mutable; otherwise a mutable copy of src becomes the target.
		if (out == null || !out.isMutable())
			out = src.copy(src.getConfig(), true);

		int width = src.getWidth();
		int height = src.getHeight();
		// A reused out of another size is returned untouched, not grayscaled.
		if (width != out.getWidth() || height != out.getHeight()) {
			return out;
		}

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = src.getPixel(j, i);
				int R = (pixel >> 16) & 0xff; // higher 8bit
				int G = (pixel >> 8) & 0xff; // middle
				int B = pixel & 0xff; // lower 8bit

				// Weighted luma, with alpha kept. Example: opaque pure red, R=255, gives
				// round(76.245)=76.
				int gray = (int) Math.round(0.299 * R + 0.587 * G + 0.114 * B);
				out.setPixel(j, i, Color.argb((pixel >> 24) & 0xff, gray, gray, gray));
			}
		}
		return out;
	}

	/**
	 * Simple detect image edge (Sobel operator)
	 *
	 * @param out  reuse the pixels a bitmap if it's "mutable".
	 * @param src  the src bitmap will be detected.
	 */
	public static Bitmap detectEdge(Bitmap out, Bitmap src) {
		if (src == null) return null;
		if (out == null || !out.isMutable())
			out = src.copy(src.getConfig(), true);

		int width = src.getWidth();
		int height = src.getHeight();
		if (width != out.getWidth() || height != out.getHeight()) {
			return out;
		}

		int[][] gx = { {-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1} };
		int[][] gy = { {1, 2, 1}, {0, 0, 0}, {-1, -2, -1} };
		// The one-pixel border is skipped, so those pixels of out keep their previous contents,
		// which are src's own pixels when out is a fresh copy.
		for (int i = 1; i < height - 1; i++) {
			for (int j = 1; j < width - 1; j++) {
				int[][] grayVal = new int[3][3];
				for (int m = 0; m < 3; m++) {
					for (int n = 0; n < 3; n++) {
						int pixel = src.getPixel(j - 1 + m, i - 1 + n);
						int R = (pixel >> 16) & 0xff;
						int G = (pixel >> 8) & 0xff;
						int B = pixel & 0xff;
						// Each neighbor in the 3x3 window is reduced to gray with the same weights
						// as grayscale, indexed by x offset and then y offset.
						grayVal[m][n] = (int) Math.round(0.299 * R + 0.587 * G + 0.114 * B);
					}
				}
				int valX = 0;
				int valY = 0;
				for (int m = 0; m < 3; m++) {
					for (int n = 0; n < 3; n++) {
						valX += grayVal[m][n] * gx[m][n];
						valY += grayVal[m][n] * gy[m][n];
					}
				}
				// The gradient magnitude is clamped to 255 and inverted, so flat areas (both sums
				// 0) become white 255 and strong edges turn dark; the output is opaque.
				int value = (int) Math.sqrt((valX * valX) + (valY * valY));
				if (value < 0) {
					value = 0;
				}
				else if (value > 255) {
					value = 255;
				}

				value = 255 - value;
				out.setPixel(j, i, Color.rgb(value, value, value));
			}
		}

		return out;
	}
}
