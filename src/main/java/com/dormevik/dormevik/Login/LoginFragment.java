/*
 * Sign-in takes two instances of this fragment: login checks and normalizes the typed number and,
 * on success, pushes a second instance built by verifyForm from the number and device id the
 * server returned. That instance's verify sends the code and, inside WalletActivity, calls
 * showLogin and then showAgreement when DormeVik holds an agreement. setWorking and showError both
 * check for a view first, because the answers are asynchronous and may arrive after the view is
 * gone.
 */
package com.dormevik.dormevik.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevik.dormevik.DormeVik;
import com.dormevik.dormevik.DormeVikServer.APIErrorException;
import com.dormevik.dormevik.DormeVikServer.LoginResponse;
import com.dormevik.dormevik.DormeVikServer.VerifyResponse;
import com.dormevik.dormevik.R;
import com.dormevik.dormevik.Utils.BaseActivity;
import com.dormevik.dormevik.Utils.Format;
import com.dormevik.dormevik.Utils.TokenFragment;
import com.dormevik.dormevik.WalletActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in. Without arguments it is the phone-number form, which asks the server to text a code;
 * with a phone number and device id it is the code form, which signs in and shows the wallet.
 */
public class LoginFragment extends TokenFragment {
    private static final String ARG_PHONE = "phone_number";
    private static final String ARG_DEVICE_ID = "device_id";

    private View progress;
    private Button button;
    private TextView errorText;

    /**
     * Android recreates fragments through this constructor, so the choice of form travels in the
     * arguments bundle and not in constructor fields.
     */
    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments survive recreation, so after a rotation the fragment is still the code form.
     */
    static LoginFragment verifyForm(String phoneNumber, String deviceId) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phoneNumber);
        args.putString(ARG_DEVICE_ID, deviceId);
        f.setArguments(args);
        return f;
    }

    private boolean isVerifyForm() {
        // Keyed on the phone number alone: a bundle without it yields the phone form.
        return getArguments() != null && getArguments().getString(ARG_PHONE) != null;
    }

    @Override
    public String getTitle() {
        return getString(isVerifyForm() ? R.string.fragment_verify : R.string.fragment_login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (isVerifyForm()) {
            view = inflater.inflate(R.layout.fragment_verify, container, false);
            button = view.findViewById(R.id.otp_sign_in_button);
            progress = view.findViewById(R.id.verify_progress);
            TextView prompt = view.findViewById(R.id.prompt_otp);
            prompt.setText(getString(R.string.otp_phone_explanation,
                    Format.phoneNumberOrInput(getArguments().getString(ARG_PHONE), requireContext())));
            EditText code = view.findViewById(R.id.otp);
            // The lambda captures the code field, and verify reads its text only at click time.
            button.setOnClickListener(v -> verify(code));
        } else {
            view = inflater.inflate(R.layout.fragment_login, container, false);
            button = view.findViewById(R.id.login_next);
            progress = view.findViewById(R.id.login_progress);
            EditText phone = view.findViewById(R.id.editTextPhone);
            button.setOnClickListener(v -> login(phone));
        }
        // Looked up after either branch, so both layouts need an error_message view.
        errorText = view.findViewById(R.id.error_message);
        return view;
    }

    /**
     * A number in international form (+ and 8 to 15 digits), or a 10-digit North American one
     * (+1 is added); null when malformed.
     */
    static String normalizePhoneNumber(String input) {
        // Strips spaces, parentheses, dots and hyphens first: "(555) 123-4567" becomes
        // "5551234567", 10 digits, which gives "+15551234567".
        String number = input.replaceAll("[\\s().-]", "");
        String digits = number.startsWith("+") ? number.substring(1) : number;
        if (number.startsWith("+")) {
            // With a leading + only the length is checked: "+44 20 7946 0000" becomes
            // "+442079460000", whose 12 digits fall within 8 to 15, so it is kept.
            return digits.length() >= 8 && digits.length() <= 15 ? number : null;
        }
        if (digits.length() == 10) {
            return "+1" + digits;
        }
        // Eleven digits must begin with 1: "1 555 123 4567" gives "+15551234567", and any other
        // digit count returns null.
        return digits.length() == 11 && digits.startsWith("1") ? "+" + digits : null;
    }

    private void login(EditText phoneField) {
        // Trimmed so that surrounding spaces neither count as input nor fail the character check.
        String input = phoneField.getText().toString().trim();
        if (input.isEmpty()) {
            phoneField.setError(getString(R.string.error_field_required));
            return;
        }
        // Checked before normalizing, so letters get their own error rather than the
        // invalid-number one; the pattern allows one leading + plus the separators that
        // normalizePhoneNumber strips.
        if (!input.matches("\\+?[0-9\\s().-]+")) {
            phoneField.setError(getString(R.string.error_badchars_phone_number));
            return;
        }
        String phoneNumber = normalizePhoneNumber(input);
        if (phoneNumber == null) {
            phoneField.setError(getString(R.string.error_invalid_phone_number));
            return;
        }
        // Disables the button, so a second tap cannot send another request while this one runs.
        setWorking(true);
        DormeVik.getInstance().login(phoneNumber, new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                setWorking(false);
                BaseActivity activity = maybeGetBaseActivity();
                if (activity != null) {
                    LoginResponse body = response.body();
                    // The new instance carries the number and device id the server returned, not
                    // the typed text, and verify sends those back.
                    activity.pushFragment(verifyForm(body.phone_number, body.device_id));
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // showError also ends the working state, so the button is enabled again.
                showError(t, R.string.login_failure, R.string.login_failure_format);
            }
        });
    }

    private void verify(EditText codeField) {
        String code = codeField.getText().toString().trim();
        if (code.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            return;
        }
        setWorking(true);
        // Both values come from the arguments that verifyForm set.
        DormeVik.getInstance().verify(getArguments().getString(ARG_PHONE), getArguments().getString(ARG_DEVICE_ID),
                code, new Callback<VerifyResponse>() {
            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                setWorking(false);
                // Outside WalletActivity, a successful answer does nothing beyond hiding the
                // progress.
                if (getActivity() instanceof WalletActivity) {
                    WalletActivity activity = (WalletActivity) getActivity();
                    activity.showLogin();
                    // Read only after verify has answered; when it is set, showAgreement is called
                    // right after showLogin.
                    if (DormeVik.getInstance().mAgreement != null) {
                        activity.showAgreement(DormeVik.getInstance().mAgreement);
                    }
                }
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable t) {
                showError(t, R.string.verify_failure, R.string.verify_failure_format);
            }
        });
    }

    private void setWorking(boolean working) {
        // With no view the answer came after onDestroyView, and progress and button still point to
        // the old view.
        if (getView() == null) return;
        progress.setVisibility(working ? View.VISIBLE : View.GONE);
        button.setEnabled(!working);
        // Starting work hides the previous error, while ending work leaves any error on screen.
        if (working) errorText.setVisibility(View.GONE);
    }

    private void showError(Throwable t, int plain, int format) {
        // isAdded guards getString, which needs a context.
        if (!isAdded() || getView() == null) return;
        setWorking(false);
        // Only an APIErrorException adds its own message; network and other failures show the
        // plain text.
        errorText.setText(t instanceof APIErrorException
                ? getString(format, ((APIErrorException) t).message) : getString(plain));
        errorText.setVisibility(View.VISIBLE);
    }
}
