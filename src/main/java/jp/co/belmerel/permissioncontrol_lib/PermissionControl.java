/*
 * Static helpers that let Unity script query, request and manage Android runtime permissions
 * through UnityPlayer.currentActivity. Below API 23 (Android 6.0), hasPermission and
 * isShouldShowRequestPermissionRationale answer true and requestPermission does nothing. From API
 * 23 on, they ask the current activity or its application context. openAppSetting opens the app's
 * system details page, where the user can change permissions they earlier refused.
 */
package jp.co.belmerel.permissioncontrol_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionControl
{
    // アプリが指定した権限を持っているかチェックする
    public static boolean hasPermission(final String permission)
    {
        // バージョンコードを取得
        int sdkVersion = Build.VERSION.SDK_INT;
        
        // Android 6.0未満であればすべての権限を自動的に取得
        if (sdkVersion < Build.VERSION_CODES.M)
            return true;
        
        // currentActivity is read on every call rather than cached, so a Unity activity must be
        // running whenever this is used.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        
        // アプリが権限を持っていればtrue
        // 持っていなければfalse
        return (context.checkCallingOrSelfPermission(permission)
           == PackageManager.PERMISSION_GRANTED);
    }
    
    // ユーザーが権限申請を拒否しているかどうかチェックする
    public static boolean isShouldShowRequestPermissionRationale(
        final String permission)
    {
        // バージョンコードを取得
        int sdkVersion = Build.VERSION.SDK_INT;
        
        // Android 6.0以上 (API 23以上) であれば
        // ユーザーが権限権限を拒否しているかどうかチェック
        if (sdkVersion >= Build.VERSION_CODES.M)
        {
            Activity activity = UnityPlayer.currentActivity;
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        
        // Android 6.0未満ならば無条件でtrue
        return true;
    }
    
    // アプリの権限設定画面を開く
    public static void openAppSetting()
    {
        // 設定画面に遷移するIntentを用意
        // (本来であればアクションやフラグはきちんとした定数を用いる)
        String packageName = "package:" +
            UnityPlayer.currentActivity.getPackageName();
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // For an app whose package is com.example.app, this URI is package:com.example.app, which
        // tells the settings screen which app's page to open.
        intent.setData(Uri.parse(packageName));
        
        // アプリの権限設定画面に遷移
        UnityPlayer.currentActivity.startActivity(intent);
    }
    
    // Android 6.0 以降用
    // 実行中のアクティビティ経由で指定した権限の許可要求をする
    public static void requestPermission(final String permission)
    {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Request code 0 is used for every permission, so results for different requests arrive
        // under the same code.
        if (sdkVersion >= Build.VERSION_CODES.M)
            UnityPlayer.currentActivity
               .requestPermissions(new String[] { permission }, 0);
    }
}
