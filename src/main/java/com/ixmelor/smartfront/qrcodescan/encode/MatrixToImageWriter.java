package com.ixmelor.smartfront.qrcodescan.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code into an Android Bitmap: black modules on white.
 */
public final class MatrixToImageWriter {
	/**
	 * Side of the generated image, in pixels.
	 */
	private static final int QRCODE_SIZE = 500;

	private MatrixToImageWriter() {
	}

	/**
	 * The text is encoded as UTF-8 with a one-module quiet zone. Null when it cannot be encoded.
	 */
	public static Bitmap generateQRCode(String text) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
					QRCODE_SIZE, QRCODE_SIZE, hints);
			return toBitmap(matrix);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
