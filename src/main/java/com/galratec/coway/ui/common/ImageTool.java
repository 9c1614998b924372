/*
 * Static bitmap helpers. One draws a grayscale copy through a zero-saturation color filter. The
 * other decodes a file at a power-of-two sample size chosen from a bounds-only first pass.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * 图片工具类
 */
public class ImageTool {

	/**
	 * 灰度处理（饱和度为 0），返回同样大小的新图，原图不变
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		// ARGB_8888 keeps alpha, so transparent pixels stay transparent in the copy.
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpGrayscale);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * 按宽高缩小读取图片文件：只要宽高的一半仍不小于给定值就再缩小一半
	 */
	public static Bitmap imageFilePathToBitmap(Context context, String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 不显示，只量尺寸
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// e.g. 4320x7680 on 1080x1920 gives 4
		while ((options.outWidth / 2 >= width) && (options.outHeight / 2 >= height)) {
			options.outWidth /= 2;
			options.outHeight /= 2;
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		// 真正的读取图片
		options.inJustDecodeBounds = false;
		// Returns null if the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}
}
