/*
 * Receives the outcome of the MSAL interactive sign-in that SingleAccountCreatedListener starts
 * and reports it to the owning LoginFragment; a token goes to the server exchange as the office
 * grant.
 */
package app.login;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.redcloud.mobile.R;

import logging.Logger;

class SignInCallback implements AuthenticationCallback {
	final SingleAccountCreatedListener listener;

	@Override
	public void onSuccess(IAuthenticationResult authenticationResult) {
		//Successfully got a token, exchange it for NS tokens
		Logger.info("Authentication callback", "Successfully authenticated");
		listener.fragment.accessToken = authenticationResult.getAccessToken();
		listener.fragment.prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
		listener.fragment.requestTokenExchange(false, authenticationResult.getAccessToken());
	}
	@Override
	public void onError(MsalException exception) {
		Logger.info("Authentication callback", "Authentication failed: " + exception.toString());
		// A first attempt signs out, and signOutMsal then restarts sign-in with showErrorOnFailure
		// true, so a second failure shows the Office error instead of looping.
		if (!listener.showErrorOnFailure) {
			listener.fragment.signOutMsal();
		} else {
			listener.fragment.showError(listener.fragment.getString(R.string.office_sso_auth_failed));
		}
	}
	@Override
	public void onCancel() {
		Logger.info("Authentication callback", "User cancelled login.");
	}

	SignInCallback(SingleAccountCreatedListener listener) {
		this.listener = listener;
	}
}
