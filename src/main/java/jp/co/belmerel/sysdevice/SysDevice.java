/*
 * Static helpers for Unity that use the current Unity activity to report whether some activity can
 * view a URL, the free bytes under a path, and the app's package name.
 */
package jp.co.belmerel.sysdevice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

public class SysDevice {
	// URLが開けるかどうか
	public static boolean CanOpenURL(String url){
		Activity activity = UnityPlayer.currentActivity;
		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// Null means no activity in the DEFAULT category can view this URI.
		ResolveInfo resInfo =	pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(resInfo == null){
			return false;
		}
		return true;
	}
	// 空きサイズの取得
	public static long GetFreeSize(String path){
		long size = 0;
		// A null path returns 0.
		if( path != null ){
			StatFs stat = new StatFs( path );
			// Casting to long before multiplying keeps large products such as 4096 × 1,000,000
			// blocks from overflowing int.
			size = (long)stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return size;
	}

	// パッケージ名
	public static String GetPackageName(){
		Activity activity = UnityPlayer.currentActivity;
		return activity.getPackageName();
	}

}
