package payhelper;

import java.util.Map;

/** Stands in for the Alipay SDK demo's result holder (not served): the resultStatus, result and memo of a payV2 map. */
public class PayResult {
	/**
	 * Here memo only reaches toString, while the Alipay demo's PayResult also has a getMemo
	 * getter.
	 */
	private String resultStatus, result, memo;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) return;
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() { return resultStatus; }

	public String getResult() { return result; }

	public String toString() { return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}"; }
}
