/*
 * Offers each activity result to the billing helper first, and passes it to Unity's activity only
 * when there is no helper or the helper does not claim the request code.
 */
package jp.co.melvinor.gyakusai4en;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.inappbillingplugin.util.IabHelper;

public class MainActivity extends UnityPlayerActivity {
	// 購入画面の結果を IabHelper に渡す
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper helper = InAppBillingPlugin.getHelper();
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
