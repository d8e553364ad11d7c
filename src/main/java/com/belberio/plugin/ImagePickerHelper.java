/*
 * Lets the user pick an image from the gallery or take one with the camera, optionally sends it to
 * the system crop activity, then shrinks it and writes a main JPEG and an "s"-prefixed thumbnail
 * into the app's external files directory. Results are passed to the Cocos JavaScript side as an
 * "onPhotoComplete|dir/|name|sname" event. One of the getPhoto entry points must run first,
 * because it stores the paths, size, quality and crop settings in static fields that every later
 * step reads. Activity results must then be routed to handleResult, which may start a second crop
 * round before compressing. onResume sends the completion event for flows that only set
 * is_pickercomplete.
 */
package com.belberio.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.belberio.sgyxg.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class ImagePickerHelper {

    /**
     * Request codes let handleResult tell a gallery result from a crop result or a camera result.
     */
    private static final int REQUEST_CODE_ALBUM = 1000;
    private static final int REQUEST_CODE_ZOOM = 1001;
    private static final int REQUEST_CODE_CAMERA = 1002;

    /**
     * Output Uri that the crop activity writes into, and the first source handleResult reads the
     * cropped image from.
     */
    public static Uri selected_image;
    /**
     * Uri handed to the camera app as EXTRA_OUTPUT and later used as the crop source for a camera
     * shot.
     */
    public static Uri camera_image;//相机拍摄的照片Uri
    /**
     * Timestamp-named file path of the latest camera shot; getCropIntent prefers it over the
     * picked Uri unless the gallery was used.
     */
    public static String avatar_image_path;

    public static int function_id;

    /**
     * Starting JPEG quality for the shrink loop, and the quality every saved file is encoded at.
     */
    public static int image_quality;//裁剪后图片的压缩质量
    public static int avatar_width;//头像的宽度
    public static int avatar_height;//头像的高度
    /**
     * Size cap in whole kilobytes; the loops compare the encoded byte count divided by 1024
     * (integer division) against it, so 1024 allows anything under 1025 KB.
     */
    public static int bytes_limit;

    /**
     * Directory shared by the pick, crop and save steps; getPhoto and getPhoto2 recompute it on
     * every call.
     */
    public static String avatar_dirpath;
    private static final String TAG = "ImagePickerHelper";
    private static String mPhotoPath = "";
    /**
     * Evaluated once at class load; isSDCardAvail checks that this root is writable.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set once a pick or crop result has been handled, and cleared by onResume after it emits the
     * completion event, so each pick is reported once through that path.
     */
    private static boolean is_pickercomplete = false;
    public static boolean is_open_camera = false;
    //是否通过相册选图
    public static boolean is_open_album = false;

    public static boolean getIsPickerComplete() {
        return is_pickercomplete;
    }

    /**
     * Base name of the main saved image; the thumbnail uses the same name with an "s" prefix, for
     * example avatar.jpg and savatar.jpg.
     */
    static String fileName = "avatar.jpg";

    /**
     * 拉起相册或相机
     *
     * @param type 0为相册，1为相机
     * @param image_quality
     * @param avatar_width
     * @param avatar_height
     * @param bytes_limit
     * @param function_id
     */
    public static String getPhoto(int type, int image_quality, int avatar_width, int avatar_height, int bytes_limit, int function_id) {
        return ImagePickerHelper.getPhoto(type, image_quality, avatar_width, avatar_height, bytes_limit, function_id, false);

    }

    public static String getPhoto(int type, int image_quality, int avatar_width, int avatar_height, int bytes_limit, int function_id, boolean isCrop) {
        return ImagePickerHelper.getPhoto(type, image_quality, avatar_width, avatar_height, bytes_limit, function_id, isCrop, null);
    }

    /**
     * type 0 opens the gallery and type 1 opens the camera; any other value only prepares the
     * directory and fields. A null or empty fileName falls back to avatar.jpg. Like getPhoto2, it
     * sets the static fileName, so the cache cleanup, the crop output and the saved files use it.
     */
    public static String getPhoto(int type, int image_quality, int avatar_width, int avatar_height, int bytes_limit, int function_id, boolean isCrop, String fileName) {
        is_pickercomplete = false;
        avatar_dirpath = Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getContext().getPackageName() + "/files";
        String photoName = fileName == null || fileName.isEmpty() ? "avatar.jpg" : fileName;
        mPhotoPath = avatar_dirpath + "/" + photoName;
        ImagePickerHelper.fileName = photoName;
        ImagePickerHelper.function_id = function_id;
        ImagePickerHelper.image_quality = image_quality;
        ImagePickerHelper.avatar_width = avatar_width;
        ImagePickerHelper.avatar_height = avatar_height;
        ImagePickerHelper.bytes_limit = bytes_limit;
        ImagePickerHelper.isCrop = isCrop;
        Log.d(TAG, "getPhoto" + mPhotoPath);
        /**
         * 创建文件夹
         */
        File dir = new File(avatar_dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Runs before getImageContentUri because it leaves an empty file at path/fileName.
        // getImageContentUri returns null for a file that does not exist, so without this step
        // there would be no output Uri for the crop.
        initDeleteIconCache(avatar_dirpath);
        selected_image = getImageContentUri(new File(mPhotoPath));
        if (type == 0) {
            openAlbum();
        } else if (type == 1) {
            openCamera();
        }
        // The returned directory ends with a slash, unlike avatar_dirpath set above.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getContext().getPackageName() + "/files/";
    }

    /**
     * JSON variant that fills the static settings from optional keys, with defaults quality 100,
     * width and height 256, byteLim 1024 KB and isCrop false. It also sets the static fileName, so
     * the cache cleanup and the saved files use the requested name. function_id is left as it was.
     */
    public static String getPhoto2(JSONObject json) {
        is_pickercomplete = false;
        avatar_dirpath = Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getContext().getPackageName() + "/files/";
        fileName = json.optString("fileName", "avatar.jpg");
        // avatar_dirpath already ends with a slash, so the path gets a double slash; File
        // normalizes it when built.
        mPhotoPath = avatar_dirpath + "/" + fileName;
        image_quality = json.optInt("quality", 100);
        avatar_width = json.optInt("width", 256);
        avatar_height = json.optInt("height", 256);
        bytes_limit = json.optInt("byteLim", 1024);
        isCrop = json.optBoolean("isCrop", false);
        Log.d(TAG, "PhotoJson" + json.toString());
        /**
         * 创建文件夹
         */
        File dir = new File(avatar_dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        initDeleteIconCache(avatar_dirpath);
        selected_image = getImageContentUri(new File(mPhotoPath));
        // The mapping here is the reverse of getPhoto: type 0 opens the camera and 1 opens the
        // gallery, and other values open nothing.
        int type = json.optInt("type", 0);
        switch (type) {
            case 0:
                openCamera();
                break;
            case 1:
                openAlbum();
                break;
        }
        return Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getContext().getPackageName() + "/files";
    }

    /**
     * 拉起系统相册
     */
    public static void openAlbum() {
        // The intent is built and started on the UI thread. The flags set here tell getCropIntent
        // to resolve the source path from the picked Uri instead of the last camera file. If no
        // app handles the intent, the exception is caught and a toast is shown; the result
        // otherwise arrives in handleResult under REQUEST_CODE_ALBUM.
        Activity mActivity = (Activity) MainActivity.getContext();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                is_open_camera = false;
                is_open_album = true;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageContentUri(new File(mPhotoPath)));
                intent.putExtra("outputFormat", "JPEG");
                try {
                    MainActivity.getActivity().startActivityForResult(intent, REQUEST_CODE_ALBUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.getContext(), "未找到相册应用，请检查您的您的相册", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * 拉起相机
     */
    private static void openCamera() {
        // The camera intent is only built after checkPermission reports success, which may be at
        // once or after the system permission prompt. Each shot gets a new file named from
        // currentTimeMillis in avatar_dirpath, and that file's Uri is passed as EXTRA_OUTPUT so
        // the camera writes the full image there rather than returning a thumbnail.
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                is_open_album = false;
                ImagePickerHelper.checkPermission(new YeahPermission.PermissionsCallBack() {
                    @Override
                    public void onSucceed() {
                        is_open_camera = true;
                        Log.d(TAG, "相机权限授权成功");
                        // 实例化意图对象
                        Intent openCameraIntent = new Intent();
                        // 添加拍照的动作
                        openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        openCameraIntent.addCategory(Intent.CATEGORY_DEFAULT);// 按照默认的方式执行
                        File photoFile = null;
                        try {
                            avatar_image_path = avatar_dirpath + File.separator + System.currentTimeMillis() + ".jpg";
                            photoFile = new File(avatar_image_path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (photoFile != null) {
                            if (Build.VERSION.SDK_INT < 24) {
                                camera_image = Uri.fromFile(photoFile);
                            } else {
                                camera_image = FileProvider.getUriForFile(MainActivity.getContext(), MainActivity.getContext().getPackageName() + ".fileprovider", photoFile);
                            }
                            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, camera_image);
                            try {
                                MainActivity.getActivity().startActivityForResult(openCameraIntent, REQUEST_CODE_CAMERA);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.getContext(), "未找到相机应用，请检查您的您的相机", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "相机权限授权失败");
                        Toast.makeText(MainActivity.getContext().getApplicationContext(), "没有相机权限，是无法正常使用的喔", Toast.LENGTH_SHORT).show();
                        is_open_camera = false;
                    }
                });

            }
        });
    }

    /**
     * 创建原图文件。
     *
     * @return
     * @throws IOException
     */
    private static File createOriImageFile() throws IOException {
        // 创建一个图片文件
        return File.createTempFile("avatar", ".jpg", new File(avatar_dirpath));
    }

    /**
     * 创建文件
     *
     * @param path 文件路径
     * @return
     */
    private static boolean createFile(String path) {
        // Returns true when the file already exists or was just created, and false when creation
        // throws an IOException.
        File file = new File(path);
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 把文件转换成uri
     *
     * @param imageFile 文件路径
     * @return
     */
    private static Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor =  MainActivity.getContext().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,//使用android的文件存储方式
                        new String[]{MediaStore.Images.Media._ID},//把文件ID放入字符串数组里
                        MediaStore.Images.Media.DATA + "=? ",//根据文件的绝对路径创建cursor
                        new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {//媒体库中已有该文件的记录，直接返回其Uri
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {//判断文件的存在性
                ContentValues values = new ContentValues();//把图片的路径加入数据库
                values.put(MediaStore.Images.Media.DATA, filePath);
                return MainActivity.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }

    }

    private static boolean isCrop = true;

    /**
     * 构建裁剪意图，第三方用于裁剪的工具
     *
     * @param data
     * @param return_data 决定是否将数据保存在Bitmap中
     * @param output 保存到文件的Uri
     * @return
     */
    private static Intent getCropIntent(Uri data, boolean return_data, Uri output) {
        // Builds an intent for the crop activity. From API 19 the source is turned back into a
        // file path and re-resolved to a MediaStore Uri: the camera file when the gallery was not
        // used, otherwise the path resolved from data. If that path is null, no data is set at
        // all. With width 256 and height 256, the aspect is 256:256 (square) and the output is
        // 256x256. When return_data is false, the result goes as JPEG to output instead of coming
        // back as a Bitmap extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        System.out.println("StormFantasy getCropIntent data : " + data);
        if (Build.VERSION.SDK_INT >= 19) {//如果系统版本为4.4及以上
            Log.e(TAG,"我是啥：相机吗"+is_open_camera+"你是啥：相册吗"+is_open_album);
            String path;
            if (!is_open_album&& avatar_image_path != null ){
                path = avatar_image_path;
            }else {
                path = getAbsolutePath(MainActivity.getContext(), data);
            }
            System.out.println("StormFantasy getCropIntent : " + path);
            if (path != null) {
                intent.setDataAndType(getImageContentUri(new File(path)), "image/*");//设置数据源
            }
        } else {
            intent.setDataAndType(data, "image/*");//设置数据源
        }
        intent.putExtra("crop", "true");//设置可裁剪
        intent.putExtra("aspectX", avatar_width);//设置宽高比例
        intent.putExtra("aspectY", avatar_height);

        intent.putExtra("outputX", avatar_width);//设置输出图片宽高
        intent.putExtra("outputY", avatar_height);
        intent.putExtra("return-data", return_data);

        // Gives the crop activity read access to the source and write access to the output Uri.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!return_data) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        }
        return intent;
    }

    /**
     * 压缩选中的bitmap（不缩放尺寸），并在后台线程保存。
     *
     * @param bitmap
     */
    public static void compressBitmapNoScaled(final Bitmap bitmap) {
        // Shows a non-cancelable progress dialog on the UI thread and does the encoding on a new
        // thread so the UI stays responsive. The image keeps its size; only JPEG quality is
        // lowered. The thread saves the main file and a one-tenth-size thumbnail, emits
        // onPhotoComplete on the GL thread, and then dismisses the dialog. A null bitmap only
        // shows a toast.
        if (bitmap != null) {
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.getContext());
            progressDialog.setMessage("图片压缩中");
            progressDialog.setCancelable(false);
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            });

            //开启线程压缩图片
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();//字节数组输出流
                    // This first full-quality encoding is only used to measure the size against
                    // bytes_limit.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//将Bitmap压缩成不同质量的JPEG图放到输出流中
                    int quality = image_quality;
                    // Each pass re-encodes at the current quality and then lowers it by 4. For
                    // example, with image_quality 90, a 1500 KB first encoding and a 1024 KB cap,
                    // the loop encodes at 90; if that gives 900 KB it stops with quality at 86.
                    // The loop ends when the integer KB count is at or below bytes_limit, or once
                    // quality 0 to 3 has been tried, the lowest that compress takes.
                    while (true) {
                        if (baos.toByteArray().length / 1024 > bytes_limit && quality >= 0) {
                            //这里的质量压缩倍率是4.

                            baos.reset();//因为这里在试图拿到一个满足质量要求的Bitmap，所以之前如果有不满足要求的中间Bitmap需要被清理掉。
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                            quality -= 4;
                        } else {
                            break;
                        }
                    }
                    //将压缩后的数据放入ByteArrayInputStream,再用BitmapFactory.decodeStream转换成Bitmap图片,这里图片没有缩放。
                    Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
                    if (compressedBitmap == null) {
                        Log.e(TAG, "被压缩后bitmap为null");
                        return;
                    }
                    // The decoded bitmap is encoded again when saved, at the last quality the loop
                    // used (image_quality when it did not run), so the file on disk is a fresh
                    // encoding of about the size measured in the loop.
                    savePictureToSDCard(compressedBitmap, "/" + fileName, Math.min(quality + 4, image_quality));
                    //生成cocos缩略图
                    Bitmap cocosBitmap = null;
                    try {
                        // Integer division, so a 1080x1920 image gives a 108x192 thumbnail; an
                        // edge shorter than 10 pixels gives 0, and the exception is caught so the
                        // main file is still reported.
                        cocosBitmap = Bitmap.createScaledBitmap(compressedBitmap, compressedBitmap.getWidth() / 10, compressedBitmap.getHeight() / 10, false);
                        savePictureToSDCard(cocosBitmap, "/s" + fileName, image_quality);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //释放比较大的Bitmap
                    bitmap.recycle();
                    compressedBitmap.recycle();
                    if (cocosBitmap != null) {
                        cocosBitmap.recycle();
                    }
                    //通知cocos可以读图片了
                    Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event payload is "onPhotoComplete|<dir>/|<name>|s<name>", for
                            // example "onPhotoComplete|D/|avatar.jpg|savatar.jpg". The JS side
                            // gets the directory and both file names.
                            Cocos2dxJavascriptJavaBridge.evalString(String.format("cc.game.emit(\"SDK_DATA\", \"%s\")", "onPhotoComplete" + "|" + avatar_dirpath + "/" + "|" + fileName + "|" + "s" + fileName));
                        }
                    });
                    //关闭dialog
                    MainActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }).start();
        } else {
            Toast.makeText(MainActivity.getContext(), "选中的图片为空！请重新选择", Toast.LENGTH_SHORT).show();
        }
    }

   /**
    * Synchronous version used after cropping. It uses the same quality loop as
    * compressBitmapNoScaled, then saves one copy scaled to exactly avatar_width x avatar_height
    * and a 60x60 thumbnail, both without keeping the aspect ratio. It emits no event itself; the
    * crop branch of handleResult sets is_pickercomplete so onResume reports it. The input bitmap
    * is not recycled.
    */
   public static void compressBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();//字节数组输出流
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//将Bitmap压缩成不同质量的JPEG图放到输出流中
            int quality = image_quality;
            while (true) {
                if (baos.toByteArray().length / 1024 > bytes_limit && quality >= 0) {
                    //这里的质量压缩倍率是4.

                    baos.reset();//因为这里在试图拿到一个满足质量要求的Bitmap，所以之前如果有不满足要求的中间Bitmap需要被清理掉。
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    quality -= 4;
                } else {
                    break;
                }
            }
            //将压缩后的数据放入ByteArrayInputStream,再用BitmapFactory.decodeStream转换成Bitmap图片,这里图片没有缩放。
            Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
            if (compressedBitmap==null){
                Log.e(TAG, "被压缩后bitmap为null");
                return;
            }

            //生成用户生成的头像bitmap
            Bitmap iconBitmap = Bitmap.createScaledBitmap(compressedBitmap, avatar_width, avatar_height, false);
            savePictureToSDCard(iconBitmap, "/" + fileName, Math.min(quality + 4, image_quality));

            //生成cocos缩略图
            Bitmap cocosBitmap  = Bitmap.createScaledBitmap(compressedBitmap, 60, 60, false);
            savePictureToSDCard(cocosBitmap, "/s" + fileName, image_quality);

            //释放比较大的Bitmap
            compressedBitmap.recycle();
            iconBitmap.recycle();
            cocosBitmap.recycle();
        } else {
            Toast.makeText(MainActivity.getContext(), "选中的图片为空！请重新选择", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSDCardAvail() {
        try {
            // Returns true only when external storage is mounted and its root is writable; any
            // exception counts as unavailable.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && new File(SDCARD_ROOT).canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 保存图到SD卡
     *
     * @param bitmap
     */
    public static void savePictureToSDCard(Bitmap bitmap, String fileName, int quality) {

        // Nothing is written when isSDCardAvail is false. The target is always the app's external
        // files directory, whatever avatar_dirpath holds. fileName here starts with "/", and
        // File(parent, child) joins it as a child name. When bitmap is null, the stream still
        // opens and the file is created or truncated.
        if (isSDCardAvail()) {
            String path = Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getContext().getPackageName() + "/files";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File iconFile = new File(path, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(iconFile);
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-OK result returns at once, so a cancelled pick, shot or crop emits nothing. Gallery
     * results either go straight to compression without cropping or are passed on to the crop
     * activity. Camera results always go to cropping. Crop results are decoded through several
     * fallbacks and then compressed synchronously.
     */
    public static void handleResult(int requestCode, int resultCode, final Intent intent) {
        Log.e("handleResult====", requestCode + "|" + resultCode);
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_CODE_ALBUM:
                is_open_camera = false;
                if (intent != null) {
                    if (selected_image == null) {
                        //保存头像的图片绝对路径。
                        selected_image = getImageContentUri(new File(mPhotoPath));
                    }

                    // Without cropping, the picked image is decoded at full size from its content
                    // Uri and handed to the background compressor, which emits the event itself
                    // once the files are written, so is_pickercomplete stays false here.
                    if (!isCrop) {
                        final Uri data = intent.getData();
                        try {
                            Bitmap bitmap=null;
                            if (data!=null) {
                                bitmap = BitmapFactory.decodeStream(MainActivity.getContext().getContentResolver().openInputStream(data));
                                ImagePickerHelper.compressBitmapNoScaled(bitmap);
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "不进行剪裁，也无法保存");
                        }


                    } else {
                        final Uri data = intent.getData();
                        if (data != null) {
                            //调用第三方裁剪照片组件
                            final Intent cropIntent = getCropIntent(data, false, selected_image);
                            // The crop activity is started half a second later on the main looper
                            // instead of straight from inside the result callback.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MainActivity.getActivity().startActivityForResult(cropIntent, REQUEST_CODE_ZOOM);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(MainActivity.getContext(), "未找到图片剪裁应用，请检查您的您的手机是否有剪辑应用！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, 500);
                        }
                    }
                }
                break;
            // The cropped image is looked for first in the selected_image output file and then in
            // the "data" extra when decoding that Uri throws. Next comes the result's data Uri,
            // and last a fresh MediaStore lookup of mPhotoPath. The outer catch repeats that last
            // lookup. is_pickercomplete is set on every path, the early return after the data Uri
            // included.
            case REQUEST_CODE_ZOOM:
                Bitmap bm = null;
                try {
                    if (selected_image == null) {
                        selected_image = getImageContentUri(new File(mPhotoPath));//拍照后对照片进行裁剪的Uri
                    }
                    // intent is dereferenced here without a null check; a NullPointerException
                    // drops into the outer catch and its mPhotoPath fallback.
                    Bundle bundle = intent.getExtras();
                    if (selected_image != null) {
                        try {
                            Log.d(TAG, "handleResult: "+selected_image);
                            bm = BitmapFactory.decodeStream(MainActivity.getContext().getContentResolver().openInputStream(selected_image));//根据裁剪的Uri拿到图
                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (bundle != null) {
                                bm = bundle.getParcelable("data");
                            }
                        }
                    } else if (bundle != null) {
                        bm = bundle.getParcelable("data");

                    }

                    if (bm != null) {
                        compressBitmap(bm);
                    } else {//这里获取bitmap就是为null
                        Log.e(TAG, "getExtras为空！ 开始使用Uri");
                        Uri data = intent.getData();
                        if (data != null) {
                            bm = BitmapFactory.decodeStream(MainActivity.getContext().getContentResolver().openInputStream(data));//根据裁剪的Uri拿到图
                            compressBitmap(bm);
                            is_pickercomplete = true;
                            return;
                        } else {
                            Log.e(TAG, "bitmap为空！");
                            bm = null;
                            selected_image = getImageContentUri(new File(mPhotoPath));//拍照后对照片进行裁剪的Uri
                            try {
                                bm = BitmapFactory.decodeStream(MainActivity.getContext().getContentResolver().openInputStream(selected_image));//根据裁剪的Uri拿到图
                                compressBitmap(bm);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Log.e(TAG, "救不回来1");
                            }
                        }


                    }

                } catch (Exception e1) {
                    bm = null;
                    e1.printStackTrace();
                    Log.e(TAG, "努力救救");
                    selected_image = getImageContentUri(new File(mPhotoPath));//拍照后对照片进行裁剪的Uri
                    try {
                        bm = BitmapFactory.decodeStream(MainActivity.getContext().getContentResolver().openInputStream(selected_image));//根据裁剪的Uri拿到图
                        compressBitmap(bm);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e(TAG, "救不回来2");
                    }
                }
                is_pickercomplete = true;
                break;
            case REQUEST_CODE_CAMERA:
                is_open_camera = true;
                if (selected_image == null) {
                    selected_image = getImageContentUri(new File(mPhotoPath));
                }
                // Crops the camera shot; getCropIntent uses avatar_image_path because
                // is_open_album was cleared when the camera opened.
                Intent cropIntent = getCropIntent(camera_image, false, selected_image);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity.getActivity().startActivityForResult(cropIntent, REQUEST_CODE_ZOOM);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.getContext(), "未找到图片剪裁应用，请检查您的您的手机是否有剪辑应用！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 500);

                break;
        }

    }

    /**
     * Emits the same completion event as compressBitmapNoScaled on the GL thread when a pick or
     * crop has finished, then clears the flag so it is only sent once.
     */
    public static void onResume() {
        if (ImagePickerHelper.getIsPickerComplete()) {
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("cc.game.emit(\"SDK_DATA\", \"%s\")", "onPhotoComplete" + "|" + ImagePickerHelper.avatar_dirpath + "/" + "|" + ImagePickerHelper.fileName + "|" + "s" + ImagePickerHelper.fileName));
                }
            });
            ImagePickerHelper.is_pickercomplete = false;
        }
    }

    /**
     * 根据选中图片的Uri获取其绝对路径
     *
     * @param context 上下文对象
     * @param uri     选中图片的Uri
     * @return
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getAbsolutePath(Context context, Uri uri) {
        // Resolves a picked Uri to a file path. Document Uris are decoded from their document id.
        // Content Uris use the Google Photos last segment or the DATA column, and file Uris use
        // their path. Anything else returns null. For example, a media document id "image:42"
        // queries the images table for _ID 42, and an external-storage id "primary:DCIM/a.jpg"
        // maps to <external root>/DCIM/a.jpg.
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if (isExternalStorageDocument(uri)) {// 如果是externalStorage document
                String[] split = docId.split(":");
                String type = split[0];
                // Only the primary volume is mapped; ids on other volumes leave imagePath null.
                if (("primary").equalsIgnoreCase(type)) {
                    imagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {// 如果是downloads document
                // An id that isn't numeric, such as "msf:42", names no public_downloads row and
                // leaves imagePath null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (isMediaDocument(uri)) {// 如果是media document
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                if (("image").equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (("video").equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (("audio").equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};
                imagePath = getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if (("content").equalsIgnoreCase(uri.getScheme())) {// 如果是content类型的Uri
            if (isGooglePhotosUri(uri)) {
                imagePath = uri.getLastPathSegment();
            } else {
                imagePath = getDataColumn(context, uri, null, null);
            }
        } else if (("file").equalsIgnoreCase(uri.getScheme())) {// 如果是file类型的Uri
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no row or the query
     * throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String imagePath = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                imagePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // A failed query leaves imagePath null.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imagePath;
    }

    /**
     * Authority checks that getAbsolutePath uses to choose how to decode a document or content
     * Uri.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    //请求权限检测
    public static void checkPermission(YeahPermission.PermissionsCallBack callBack) {
        // If the check grants it, onSucceed runs at once on the calling thread. Otherwise (-1
        // denied, -2 refused by its app-op) YeahPermission asks the user and reports through the
        // same callback.
        String[] permission = {Manifest.permission.CAMERA};
        if (PermissionChecker.checkSelfPermission(MainActivity.getContext(), permission[0]) == PermissionChecker.PERMISSION_GRANTED) {
            is_open_camera = true;
            callBack.onSucceed();
            return;
        } else {
            YeahPermission.requestPermissions(MainActivity.getActivity(), new String[]{Manifest.permission.CAMERA}, callBack);
        }
    }

    /**
     * 删除所缓存的头像信息
     *
     * @param path
     * @return
     */
    private static boolean initDeleteIconCache(String path) {
        // Deletes the previous main image and thumbnail for the current fileName, then recreates
        // them as empty files. getImageContentUri needs an existing file to get or insert a
        // MediaStore row. The return value is true only when both old files existed and were
        // deleted; a first run returns false, and callers ignore it.
        File large = new File(path + "/" + fileName);
        File smallIcon = new File(path + "/" + "s" + fileName);
        boolean largeDeleted = large.delete();
        boolean smallDeleted = smallIcon.delete();
        try {
            large.createNewFile();
            smallIcon.createNewFile();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        Log.e("initDeleteIconCache", largeDeleted + "\\" + smallDeleted);
        return largeDeleted && smallDeleted;
    }

}
