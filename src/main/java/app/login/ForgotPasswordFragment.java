/*
 * Shows the forgot-password form. onCreateView fills the login field and a hidden host field from
 * the "host" and "login" arguments. getLogin returns the login field's current text, or an empty
 * string if reading fails, such as before the view exists.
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
public class ForgotPasswordFragment extends Fragment {
    private EditText hostField;
    private EditText loginField;

    public String getLogin() {
        try {
            return loginField.getText().toString();
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String host="";
        String login="";

        if (getArguments() != null) {
            host = getArguments().getString("host");
            login = getArguments().getString("login");
        }

        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        hostField = rootView.findViewById(R.id.forgot_password_host_id);
        loginField = rootView.findViewById(R.id.forgot_password_login_name);
        hostField.setText(host);
        loginField.setText(login);
        // Only the login field is visible; the host is set but hidden.
        hostField.setVisibility(View.GONE);

        return rootView;
    }

    public String getTitle() {
        return "TIPS";
    }
}
