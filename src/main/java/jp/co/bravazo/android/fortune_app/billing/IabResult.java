package jp.co.bravazo.android.fortune_app.billing;

/**
 * 課金処理の結果。
 * response is 0 on success, a billing service code (1..8) or an IabHelper code (-1001..) otherwise.
 */
public class IabResult {

	/** レスポンスコード */
	private final int response;

	/** 結果の説明 */
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult{response=" + response + ", message='" + message + "'}";
	}
}
