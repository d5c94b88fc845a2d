/*
 * Lists the screens of the login assistant as constants.
 */
package app.login;

public enum AssistantScreen {
	WELCOME,
	LOGIN,
	ECHO_CANCELLER_CALIBRATION,
	QRCODE_READER,
	FORGOT_LOGIN,
	FORGOT_PASSWORD,
}
