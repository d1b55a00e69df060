/*
 * Checked exception for the SDK's public calls, carrying a numeric status code that stays 0 when
 * the message-only constructor is used.
 */
package cn.melbenex.sdk.export;

/**
 * 数据sdk对外异常
 */
public class XDataException extends Exception {

	private int statusCode = 0;

	/**
	 * 构造器
	 * 
	 * @param exceptionMessage
	 */
	public XDataException(String exceptionMessage) {
		super(exceptionMessage);
	}

	public XDataException(String exceptionMessage, int statusCode) {
		super(exceptionMessage);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
