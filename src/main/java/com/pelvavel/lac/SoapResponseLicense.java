package com.pelvavel.lac;

/**
 * The license activation service's answer: 0 and the license when activated, else an error code and its reason
 */
public class SoapResponseLicense {

	private final Integer result_code;
	private final String result_string;

	public SoapResponseLicense(Integer resultCode, String resultString) {
		this.result_code = resultCode;
		this.result_string = resultString;
	}

	public Integer getResult_code() {
		return result_code;
	}

	public String getResult_string() {
		return result_string;
	}
}
