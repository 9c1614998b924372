/*
 * Runs a two-step image flow for an Activity: first a camera capture or a gallery pick, then a
 * crop screen, with the cropped result returned as a Bitmap. The public start methods launch the
 * first step. The host must pass every activity result to onActivityResult. That method chains the
 * first result into the crop request and decodes the crop result. The camera path writes to a
 * timestamped file kept in mCurrentPhotoFile, so the capture and its result must go through the
 * same instance. After decoding, the camera path deletes the crop output file and the gallery path
 * deletes the matching media-store row.
 */
package com.galratec.coway.ui.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class CropUtil
{
    /**
     * Each startActivityForResult call uses one of these four codes, and that code picks its
     * branch in onActivityResult. The camera and gallery paths each have one code for capture or
     * pick and a second for the crop step.
     */
    private static final int REQUEST_CODE_CAMERA_WITH_DATA = 0;
    private static final int REQUEST_CODE_CROP_CAMERA_WITH_DATA = 1;
    private static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 2;
    private static final int REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA = 3;

    public static final int AVATAR = 1;//裁剪图片1为头像
    public static final int FULL_PHOTO = 2;

    /**
     * Camera captures are written under DCIM/Camera on external storage. onTakePhotoChosen creates
     * this folder before each capture.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
            + "/DCIM/Camera");

    private Context mContext;
    private Bitmap mPhoto = null;
    /**
     * Set by onTakePhotoChosen and read when the camera result arrives, so both calls must reach
     * the same instance.
     */
    private File mCurrentPhotoFile;

    public CropUtil(Context ctx) {
        mContext = ctx;
    }

    //从相册获取
    private Intent getPhotoPickIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    //从拍照获取
    private Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // EXTRA_OUTPUT makes the camera write the full image into the given file instead of
        // returning it in the result intent. The crop step then reads that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    //拿到uri裁剪图片
    private Intent getCropImageIntent(Uri uri) {
        Intent intent = new Intent(mContext, CropImageActivity.class);
        intent.setType("image/*");
        // The "type" extra tells the crop screen whether "data" carries a Uri (gallery path) or a
        // File (camera path).
        intent.putExtra("type", "URI");
        intent.putExtra("data", uri);
        intent.putExtra("return-data", true);
        return intent;
    }

    //拿到file裁剪图片
    private Intent getCropImageIntent(File f) {
        Intent intent = new Intent(mContext, CropImageActivity.class);
        intent.setType("image/*");
        intent.putExtra("type", "FILE");
        intent.putExtra("data", f);
        intent.putExtra("return-data", true);
        return intent;
    }


    //自己定义的点击相册选择图片
    public void onPickFromGalleryChosen() {
        // The cast requires the constructor's Context to be an Activity. That Activity receives
        // the result and must forward it to onActivityResult.
        Intent intent = getPhotoPickIntent();
        ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
    }

    //自己定义的点击拍照得到图片，剪裁
    public void onTakePhotoChosen() {
        try {
            // mkdirs returns false when the folder already exists, and that result is ignored.
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext,
                    "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
        }
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // A name is IMG_, then eight digits for the day, an underscore, six digits for the time of
        // day, then ".jpg". Two captures in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * The crop uses the camera-crop code, so its result reaches the branch that decodes and then
     * deletes the output file.
     */
    private void doCropPhoto(File f) {
        try {
            // 启动裁剪界面去剪辑这个照片
            final Intent intent = getCropImageIntent(f);
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_CROP_CAMERA_WITH_DATA);
        } catch (Exception e) {
            Toast.makeText(mContext,
                    "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the gallery-crop code, so its result reaches the branch that looks up the file path and
     * deletes the media-store row.
     */
    private void doCropPhoto(Uri uri) {
        try {
            // 启动裁剪界面去剪辑这个照片
            final Intent intent = getCropImageIntent(uri);
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext,
                    "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
        }
    }



    //根据请求码执行对应操作
    public Bitmap onActivityResult(int requestCode, int resultCode, Intent data) {

        // The capture and pick branches only launch the crop and return null, because mPhoto is
        // cleared first. Only the two crop branches decode a bitmap, and any non-OK result returns
        // null.
        switch (requestCode) {  //根据不同的结果做不同的处理
            case REQUEST_CODE_CAMERA_WITH_DATA:     //camera
                if (resultCode != Activity.RESULT_OK ) {
                    return null;
                }
                mPhoto = null;
                doCropPhoto(mCurrentPhotoFile);


                break;

            case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:  //gallery

                if (resultCode != Activity.RESULT_OK || data==null) {
                    return null;
                }
                Uri uri=data.getData(); //获取图片路径
                mPhoto = null;
                doCropPhoto(uri);


                break;

            case REQUEST_CODE_CROP_CAMERA_WITH_DATA:    //camera crop
                if (resultCode != Activity.RESULT_OK || data==null) {
                    return null;
                }

                InputStream inPut=null;
                // The crop screen returns its output as a Uri, and the content resolver opens it
                // for decoding.
                Uri u=data.getData();
                try {
                    inPut=mContext.getContentResolver().openInputStream(u);

                    if (inPut!= null) {
                        mPhoto = BitmapFactory.decodeStream(inPut);
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    // 关闭流并删除裁剪生成的临时文件
                    if (inPut != null) {
                        try{
                            inPut.close();
                            // The Uri's encoded path is treated as a file path, and that file is
                            // deleted once it has been read. This runs only when the stream
                            // opened.
                            File f=new File(u.getEncodedPath());
                            f.delete();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA:    //gallery crop
                if(resultCode == Activity.RESULT_OK && data != null ) {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The DATA column holds the image's file path, and the bitmap is read from that
                // path rather than through the Uri.
                Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);

                    try (FileInputStream in = new FileInputStream(picturePath)) {
                        mPhoto = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // After decoding, the media-store row whose DATA equals this path is deleted.
                    mContext.getContentResolver().delete(selectedImage,MediaStore.Images.Media.DATA+"=?",new String []{picturePath});
                    cursor.close();
                }else {
                    return null;
                }

                break;

        }
        return mPhoto;
    }


}
