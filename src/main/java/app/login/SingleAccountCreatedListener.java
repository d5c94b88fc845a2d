/*
 * Receives the MSAL single-account client built for startOfficeSignIn, stores it on the fragment
 * for later sign-out, and starts interactive sign-in, handing its error flag on to SignInCallback.
 */
package app.login;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import logging.Logger;

class SingleAccountCreatedListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {
    final LoginFragment fragment;
    final boolean showErrorOnFailure;
    SingleAccountCreatedListener(final LoginFragment fragment, boolean showErrorOnFailure) {
        this.fragment = fragment;
        this.showErrorOnFailure = showErrorOnFailure;
    }
    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {
        // Stored before the activity check, so signOutMsal can reach the client even when no
        // sign-in starts.
        fragment.msalApplication = application;
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.msalApplication.signIn(fragment.getActivity(), null, LoginFragment.SCOPES, new SignInCallback(this));
    }

    @Override
    public void onError(MsalException exception) {
        // A creation failure is only logged, and the fragment receives no callback.
        Logger.info("MsalException", exception.getMessage());
    }
}
