/*
 * allow and dontAllow get the LicensePolicy decision that was just recorded, while
 * applicationError gets the service's raw response code.
 */
package licensing;

// ライセンス確認の結果を受け取る
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
