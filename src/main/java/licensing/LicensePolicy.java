/*
 * Keeps only the latest decision; it starts as RETRY, so access is refused until a LICENSED
 * decision arrives, and any later decision overrides it.
 */
package licensing;

// サーバーの最後の応答で許可を決める
public class LicensePolicy {
	public static final int LICENSED = 0x0100;
	public static final int NOT_LICENSED = 0x0231;
	public static final int RETRY = 0x0123;

	private int mLastResponse = RETRY;

	public void processServerResponse(int response) {
		mLastResponse = response;
	}

	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}
}
