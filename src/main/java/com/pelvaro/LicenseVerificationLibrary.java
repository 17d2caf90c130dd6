/*
 * Starts an asynchronous license check and keeps its outcome in an int that callers poll.
 * LicenseCheckStart resets the status and hands a callback to the checker. The callback later sets
 * the status to 1 on allow, or to -1 on refusal or application error. So IsLicenseed returns 0
 * while the answer is still pending.
 */
package com.pelvaro;

import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.LicensePolicy;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

public class LicenseVerificationLibrary
{
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;
	private int licenseStatus = 0;//<=0は未確認、>0は確認済み
	public int IsLicenseed() {
		return licenseStatus;
	}
	
    public void LicenseCheckStart(Activity passedActivity, String passedPublicKey) {
        Settings.Secure.getString(passedActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        /*license checker section*/
        licenseCallback = new LicenseCallbackImpl();
        // Reset before the new check so that a result left over from an earlier call is not read
        // as this call's answer.
        licenseStatus = 0;//licenseStatusを初期化
        Log.i("Unity Native","Unity Native LicenseCheckerStart");
        licenseChecker = new LicenseChecker(
            passedActivity, new LicensePolicy(),
	        passedPublicKey);
	    licenseChecker.checkAccess(licenseCallback);
	    Log.i("Unity Native","Unity Native LicenseCheckerAccess");
    }
    
    protected void onDestroy() {
	    // Needs LicenseCheckStart to have run first, because licenseChecker is assigned only
	    // there.
	    licenseChecker.onDestroy();
    }
    private class LicenseCallbackImpl implements LicenseCheckerCallback {
	    @Override
	    public void allow(int reason) {
	    	licenseStatus = 1;
		    Log.i("Unity Native","Unity Native LicenseCheckerAccess"+reason);
	    }
	
	    @Override
	    public void dontAllow(int reason) {
		    // 291 は通信エラーとして記録する
		    if (reason == 291)
			    Log.i("Unity Native","Unity Native dontAllowNet"+reason);
		    else
			    Log.i("Unity Native","Unity Native dontAllowLicenses"+reason);
			// This line is outside the if/else, so any refusal, network or not, leaves the status
			// at -1.
			licenseStatus = -1;
		}
	
	    @Override
	    public void applicationError(int reason) {
		    licenseStatus = -1;
		    Log.i("Unity Native","Unity Native License applicationError "+reason);
	    }
    }

}
