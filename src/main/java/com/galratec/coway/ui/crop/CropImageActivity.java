/*
 * Loads an image either from a File (camera) or from a content Uri (gallery), downsampled so its
 * longest side is at most MAX_SIDE, and shows its centered square. Rotate replaces mBitmap with a
 * copy turned 90 degrees and recomputes the square. Save writes the square out and returns its
 * Uri. Discard, or any load or save failure, returns RESULT_CANCELED.
 */
package com.galratec.coway.ui.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.galratec.coway.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片：取图片中央的正方形，可旋转，保存后把结果的Uri交回CropUtil
 * type为FILE时结果是一个临时文件（file://），为URI时结果插入媒体库
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private static final int MAX_SIDE = 1024;// 读入图片的最大边长
	private boolean isFile;// true：FILE（拍照），false：URI（相册）
	private Bitmap mBitmap;// 原图（已旋转）
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Intent intent = getIntent();
		// Any type other than exactly FILE is handled as a content Uri.
		isFile = "FILE".equals(intent.getStringExtra("type"));
		try {
			if (isFile) {
				mBitmap = decode(Uri.fromFile((File) intent.getSerializableExtra("data")));
			} else {
				mBitmap = decode((Uri) intent.getParcelableExtra("data"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException or undecodable data leaves mBitmap null, and the activity then ends
		// before touching any views.
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mImageView = (ImageView) findViewById(R.id.image);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
		mImageView.setImageBitmap(crop());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			save();
			break;
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rotate:
			// 顺时针旋转90度
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Filtering smooths the turned pixels. Width and height swap, so crop then trims the
			// other axis.
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			mImageView.setImageBitmap(crop());
			break;
		}
	}

	/** 读入图片，按2的幂缩小到最大边长不超过MAX_SIDE */
	private Bitmap decode(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = 1;
		// Example: a 4000x3000 image needs inSampleSize 4, since 4000/2 = 2000 > 1024 but 4000/4 =
		// 1000. The decoder then yields about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/** 中央的正方形 */
	private Bitmap crop() {
		// Example: a 1000x750 bitmap gives side 750, an x offset of 125 and a y offset of 0.
		int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		return Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
				(mBitmap.getHeight() - side) / 2, side, side);
	}

	private void save() {
		Bitmap cropped = crop();
		Uri uri = null;
		if (isFile) {
			// 临时文件，CropUtil读取后删除
			try {
				// createTempFile picks a unique name in the cache directory, so repeated saves do
				// not overwrite each other.
				File file = File.createTempFile("crop", ".jpg", getCacheDir());
				FileOutputStream out = new FileOutputStream(file);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				uri = Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// 插入媒体库，CropUtil读取后删除这一条记录
			String url = MediaStore.Images.Media.insertImage(getContentResolver(), cropped, "crop", null);
			if (url != null) {
				uri = Uri.parse(url);
			}
		}
		// A failure in either branch leaves uri null, which becomes a cancelled result.
		if (uri == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().setData(uri));
		}
		finish();
	}
}
