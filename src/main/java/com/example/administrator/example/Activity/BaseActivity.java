/*
 * Base screen for the app's activities. On creation it reads the installed version code, asks for
 * six runtime permissions, sends a version request and draws under a transparent status bar.
 * update decides from a version number whether to offer a new package, and downloadApk hands that
 * download to the system DownloadManager. getResources pins the font scale to 1.0 for every
 * subclass, so text size ignores the system font setting.
 */
package com.example.administrator.example.Activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.example.administrator.example.R;
import com.example.administrator.example.Tool.BaseTask;

import okhttp3.FormBody;

public class BaseActivity extends AppCompatActivity{
     /**
      * Installed version code, set in onCreate; it stays 0 when the package lookup fails.
      */
     int versionCode;
     /**
      * Filled only by downloadApk: the system download service and the ID of the download it
      * enqueued.
      */
     DownloadManager downloadManager;
     long downloadId;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // FunctionActivity and LoginActivity call setContentView again after super.onCreate,
          // which replaces this layout.
          setContentView(R.layout.activity_base);
          versionCode = getVersionCodeUtil(this);
          checkPermission();
          final FormBody body = new FormBody.Builder()
                  .build();
          // Sends an empty form to the version URL; BaseTask gets this activity as its context.
          new BaseTask(getString(R.string.version), body, BaseActivity.this).execute();

          View decorView = getWindow().getDecorView();
           // Layout-fullscreen lets content draw behind the status bar, and the light-status-bar
           // flag turns its icons dark so they stay visible over the transparent bar set next.
           decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
          getWindow().setStatusBarColor(Color.TRANSPARENT);
     }


     @Override
     protected void onDestroy() {
          super.onDestroy();
     }




     /**
      * Only a strictly newer version shows the dialog: with versionCode 5, a latestVersion of 5
      * does nothing and 6 prompts. When versionCode is 0 because the lookup failed, any positive
      * latest version prompts.
      */
     public void update(int latestVersion) {
          if (latestVersion > versionCode) {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle("提示");
               builder.setMessage("是否下载最新版本");
               // The positive button ends the whole process through System.exit; the negative
               // button is the one that starts the download.
               builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         System.exit(0);
                    }
               });
               builder.setNegativeButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                         downloadApk();
                    }
               });
               builder.show();

          }
     }


     /**
      * Any exception is printed and swallowed, so 0 is returned and doubles as an unknown version.
      */
     public static int getVersionCodeUtil(Context context) {
          int versionCode = 0;
          try {
               // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
               PackageManager pm = context.getPackageManager();
               PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
               versionCode = pi.versionCode;

          } catch (Exception e) {
               e.printStackTrace();
          }

          return versionCode;
     }

     public void checkPermission() {
          // 判断当前系统的版本 是否大于等于23
          int writeExternalStorage=0;
          int coarseLocation=0;
          int readExternalStorage=0;
          int fineLocation=0;
          int readPhoneState=0;
          int camera=0;
          // From API 23 these permissions are granted at run time and must be checked; older
          // versions grant them at install, so each counts as granted.
          if (Build.VERSION.SDK_INT >= 23) {
               writeExternalStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
               readExternalStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
               coarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
               fineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
               readPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
               camera = checkSelfPermission(Manifest.permission.CAMERA);


          }
          else {
               writeExternalStorage = PackageManager.PERMISSION_GRANTED;
               readExternalStorage = PackageManager.PERMISSION_GRANTED;
               coarseLocation = PackageManager.PERMISSION_GRANTED;
               fineLocation = PackageManager.PERMISSION_GRANTED;
               readPhoneState = PackageManager.PERMISSION_GRANTED;
               camera = PackageManager.PERMISSION_GRANTED;

          }
          // If any one of the six is missing, all six are requested together; request code 102 is
          // the value onRequestPermissionsResult matches.
          if (!(coarseLocation == PackageManager.PERMISSION_GRANTED &&
                  fineLocation == PackageManager.PERMISSION_GRANTED&&writeExternalStorage== PackageManager.PERMISSION_GRANTED&&
                  readExternalStorage==PackageManager.PERMISSION_GRANTED
                  &&readPhoneState==PackageManager.PERMISSION_GRANTED&&camera==PackageManager.PERMISSION_GRANTED)) {
               //没有所需权限的话 需要申请权限
               String[] permissions = new String[]{
                       Manifest.permission.ACCESS_COARSE_LOCATION,
                       Manifest.permission.ACCESS_FINE_LOCATION,
                       Manifest.permission.READ_PHONE_STATE,
                       Manifest.permission.CAMERA,
                       Manifest.permission.READ_EXTERNAL_STORAGE,
                       Manifest.permission.WRITE_EXTERNAL_STORAGE,
               };
               requestPermissions(permissions, 102);
          }
     }

     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
          if (requestCode == 102) {
               for (int i = 0; i < grantResults.length; i++) {
                    int result = grantResults[i];
               }
          }
     }

     /**
      * Runs when the user picks the update button; the download runs in the system service, and
      * this activity keeps only the service and the download ID.
      */
     private void downloadApk() {
          DownloadManager.Request request = new DownloadManager.Request(
                  Uri.parse(getString(R.string.download)));
// 设置允许使用的网络类型，这里只允许wifi
          request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

// 下载时，通知栏显示途中
          request.setTitle("下载");
          request.setDescription("正在更新");

// 允许在漫游时下载
          request.setAllowedOverRoaming(true);

// 设置下载文件保存的路径和文件名
          String fileName="smtc.apk";
          // Saves into this app's own external files directory, under its Downloads folder, as
          // smtc.apk.
          request.setDestinationInExternalFilesDir(this,
                  Environment.DIRECTORY_DOWNLOADS, fileName);
          downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
// 添加一个下载任务
          downloadId = downloadManager.enqueue(request);
     }

     /**
      * Any fontScale other than 1.0 is reset and written back to the resources, so a user setting
      * of, say, 1.3 still draws text at the layout's own sizes.
      */
     @Override
     public Resources getResources() {
          Resources res = super.getResources();
          if (null != res) {
               Configuration config = res.getConfiguration();
               if (null != config) {
                    if (config.fontScale != 1.0f) {
                         config.fontScale = 1.0f;
                         res.updateConfiguration(config, res.getDisplayMetrics());
                    }
               }
          }
          return res;
     }
}
