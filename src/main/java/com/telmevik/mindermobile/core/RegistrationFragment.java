package com.telmevik.mindermobile.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

/**
 * A registration screen that offers registration via an account reference and password.
 */
public class RegistrationFragment extends Fragment {
	/**
	 * Values as submitted, after space cleanup and trimming.
	 */
	String accountRef, password;
	MainActivity mainActivity;

    // UI references.
    private EditText uiAccountRefView;
    private EditText uiPasswordView;
    private TextView uiFeedbackView;
    private View uiProgressView;
    private View uiRegistrationFormView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);

	    // The host activity must be MainActivity, or this cast throws.
	    mainActivity = (MainActivity) getActivity();

        // Set up the registration form.
        uiAccountRefView = (EditText) view.findViewById(R.id.accountRef);
        uiPasswordView = (EditText) view.findViewById(R.id.password);
        uiFeedbackView = (TextView) view.findViewById(R.id.textViewFeedback);
        uiProgressView = view.findViewById(R.id.registration_progress);
        uiRegistrationFormView = view.findViewById(R.id.registration_form);

        Button mRegisterButton = (Button) view.findViewById(R.id.register_button);
        uiPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the login action or on IME_NULL, which a hardware Enter key sends.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegistration();
                    return true;
                }
                return false;
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegistration();
            }
        });

        uiAccountRefView.requestFocus();
	    if (mainActivity.isSmallDevice()) {
		    Utils.setSmallDeviceFocusHint(uiAccountRefView);
		    Utils.setSmallDeviceFocusHint(uiPasswordView);
	    }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Attempts to register the account specified by the form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual registration attempt is made.
     */
    private void attemptRegistration() {
        // Reset errors.
        uiAccountRefView.setError(null);
        uiPasswordView.setError(null);
        uiFeedbackView.setText("");

        // Store values at the time of the register attempt.
        accountRef = uiAccountRefView.getText().toString();
        password = uiPasswordView.getText().toString();

	    // Runs of two or more spaces are removed entirely, not collapsed. For example, "AB  12"
	    // becomes "AB12". Single spaces survive, apart from the ends trimmed below.
	    accountRef = accountRef.replaceAll("[ ]{2,}", ""); //Too many spaces!
	    password = password.replaceAll("[ ]{2,}", "");

	    accountRef = accountRef.trim();
	    password = password.trim();

        boolean cancel = false;
        View focusView = null;

        // Check for an account reference and a password.
        if (TextUtils.isEmpty(accountRef)) {
            uiAccountRefView.setError("An account reference is required.");
            focusView = uiAccountRefView;
            cancel = true;
        }
	    else if (TextUtils.isEmpty(password)) {
            uiPasswordView.setError("A password is required.");
            focusView = uiPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
	        mainActivity.hideKeyboard();
        }
	    else {
		    mainActivity.hideKeyboard();
            showSpinner(true);
            // The form stays hidden behind the spinner until registrationFailed brings it back.
            mainActivity.attemptRegistration(accountRef, password);
        }
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    private void showSpinner(final boolean show) {
        // Fade the progress spinner in and the registration form out (or the reverse).
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at the start and again when the fade ends, so the views finish in the
        // requested state.
        uiRegistrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        uiRegistrationFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                uiRegistrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        uiProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        uiProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                uiProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Restores the form and shows the message. It touches views, so it must run on the main
     * thread.
     */
    public void registrationFailed(String errorMessage) {
        showSpinner(false);
        uiFeedbackView.setText(errorMessage);
    }
}
