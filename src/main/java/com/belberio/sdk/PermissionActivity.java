/*
 * Launch screen that plays a splash video, then shows the permission dialog, and hands over to the
 * game activity only once permissions succeed. On success it initialises Sdk with this Activity
 * and no sender, then calls startGame. startGame reads the target class name from the PACKAGE_NAME
 * manifest meta-data through Sdk, so Sdk.init must run before it, because init stores the Activity
 * that lookup uses. Extras from the launching intent are passed on, and this activity then
 * finishes without a transition.
 */
package com.belberio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eyougame.gp.listener.OnPermissionListener;
import com.eyougame.gp.listener.OnSplashVideoListener;
import com.eyougame.permission.EyouPermission;
import com.eyougame.splash.SplashView;

import java.io.InputStream;

public class PermissionActivity extends Activity{

    public PermissionActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The permission dialog is shown only after the splash video reports completion.
                SplashView.show(PermissionActivity.this, new OnSplashVideoListener() {
                    @Override
                    public void onCompletion() {
                        EyouPermission.init().showPermissionDialog(PermissionActivity.this, new OnPermissionListener() {

                            @Override
                            public void onSuccess() {
                                //权限完成之后可执行自己的工作！！
                                Sdk.init(PermissionActivity.this, null);
                                // Works here because the Sdk.init above has already stored this
                                // Activity, even though its null sender makes init return before
                                // EyouSDK setup.
                                startGame();
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                });

            }
        });
    }

    public void startGame(){
        try {
            // The static image is added over this screen first so it stays visible while the game
            // activity starts.
            showSplash();
            Class mainActivity = Class.forName(Sdk.getManifestsMateData("PACKAGE_NAME"));
            Intent mIntent = new Intent(this, mainActivity);
            Bundle bundle = getIntent().getExtras();
            if(bundle != null)
                mIntent.putExtras(bundle);
            startActivity(mIntent);
        } catch (ClassNotFoundException e) {
            // On a missing class the stack trace is printed, and this screen still closes below.
            e.printStackTrace();
        }

        //关闭动画
        overridePendingTransition(0, 0);
        //关闭启动页
        this.finish();
    }

    public void showSplash(){
        String splashPic = "createidbg.jpg";
        Bitmap bm;
        try {
            AssetManager am = getAssets();
            InputStream is = am.open(splashPic);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            Log.e("SystemUtil", "assetManagerException");
            System.out.println("开场图加载失败:"+e.toString());
            return;
        }
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bm);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY stretches the bitmap to fill the whole screen without keeping aspect ratio.
        addContentView(imageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
