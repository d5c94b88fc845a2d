/*
 * Shows the forgot-login form and hands its text to the caller. onCreateView inflates the layout,
 * keeps the three input fields and fills the hidden host field from the "host" argument. getEmail
 * and getExtension read the current field text and return an empty string if reading fails, for
 * example when called before onCreateView has set the fields.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.redcloud.mobile.R;

/**
 * Fragment that deals with the forgotten's credentials section of the login page
 */
public class ForgotLoginFragment extends Fragment {
    private EditText hostField;
    private EditText emailField;
    private EditText extensionField;
    private String host="";
    public String getEmail() {
        try {
            return emailField.getText().toString();
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    public String getExtension() {
        try {
            return extensionField.getText().toString();
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, host keeps its empty default.
        if (getArguments() != null) host = getArguments().getString("host");

        View rootView = inflater.inflate(R.layout.fragment_forgot_login, container, false);
        hostField = rootView.findViewById(R.id.forgot_login_host_id);
        emailField = rootView.findViewById(R.id.forgot_login_email);
        extensionField = rootView.findViewById(R.id.forgot_login_extension);
        hostField.setText(host);
        // The host value stays in the field but is not shown to the user.
        hostField.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Returns the same fixed text regardless of state.
     */
    public String getTitle() {
        return "TIPS";
    }
}
