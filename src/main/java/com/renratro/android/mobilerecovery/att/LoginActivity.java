/*
 * Drives the sign-in screen and a forgot-password flow laid out as panels on one layout. Sign-in
 * chains two asynchronous calls. First, a HEAD request returns an RSA modulus and a UUID in
 * headers, and the credentials are encrypted with that modulus. Then the encrypted string and the
 * UUID are posted to authenticate, and a 2xx response stores the tokens and credentials and opens
 * ZipperActivity. The forgot, OTP and change-password panels start hidden and are switched with
 * the login panel by crossfades through ViewUtils. One error TextView reports failures and is
 * hidden again when either input field gains focus or is clicked.
 */
package com.renratro.android.mobilerecovery.att;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import butterknife.BindView;
import butterknife.ButterKnife;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * API proxy obtained in onCreate; both sign-in requests go through it.
     */
    RestService restService;

    /**
     * The system's short animation duration in milliseconds, used for every panel crossfade.
     */
    int mShortAnimationDuration;

    @BindView(R.id.progress_login) ProgressBar progressBar;
    @BindView(R.id.layout_login) View layoutLogin;
    @BindView(R.id.edit_mobile_number) TextInputEditText editTextMobileNumber;
    @BindView(R.id.edit_password) TextInputEditText editTextPassword;

    @BindView(R.id.text_error) TextView textError;

    @BindView(R.id.btn_login_sign_in) Button btnLoginSignIn;
    @BindView(R.id.btn_login_forgot_password) Button btnLoginForgot;

    @BindView(R.id.layout_forgot) View layoutForgot;
    @BindView(R.id.edit_forgot_mobile) TextInputEditText editTextForgotMobileNumber;
    @BindView(R.id.btn_forgot_send_otp) Button btnForgotSendOtp;
    @BindView(R.id.btn_forgot_back_to_signin) Button btnForgotBackToSignIn;

    @BindView(R.id.layout_enter_otp) View layoutEnterOtp;
    @BindView(R.id.edit_otp_enter) TextInputEditText editOtpSentEnter;
    @BindView(R.id.btn_otp_verify) Button btnOtpSentVerify;
    @BindView(R.id.btn_otp_resend) Button btnOtpSentResend;
    @BindView(R.id.btn_otp_cancel) Button btnOtpCancel;

    @BindView(R.id.layout_change_password) View layoutChangePassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must come after setContentView because binding looks up the annotated views in the
        // inflated layout; a missing id fails here.
        ButterKnife.bind(this);
        restService = Application.getRestService(this);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Tints the spinner with the accent colour; SRC_IN keeps the drawable's shape and replaces
        // its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // Focus covers moving into a field, while click covers tapping a field that already has
        // focus and so gets no focus change.
        editTextMobileNumber.setOnFocusChangeListener(resetErrorOnFocusChangeListener);
        editTextMobileNumber.setOnClickListener(resetErrorOnClickListener);
        editTextPassword.setOnFocusChangeListener(resetErrorOnFocusChangeListener);
        editTextPassword.setOnClickListener(resetErrorOnClickListener);
        btnLoginSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time and captured as finals, so both later callbacks use the
                // values as typed when the button was pressed.
                final String mobile = editTextMobileNumber.getText().toString();
                final String password = editTextPassword.getText().toString();
                progressBar.setVisibility(View.VISIBLE);
                // First step: a HEAD request whose only payload is in response headers; Retrofit
                // runs these callbacks on the main thread, so they can update views directly.
                restService.secretKey().enqueue(new Callback<Void>() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A non-2xx response is routed into this callback's own onFailure, so it
                        // shows the same server-problem message as a network failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Either header may be absent and come back null; a null modulus makes
                        // generateAuthorizationString return null.
                        String secretKey = response.headers().get("x-fa-secret-key");
                        String uuid = response.headers().get("x-fa-uuid");
                        Application.saveUUID(LoginActivity.this, uuid);
                        // Encryption runs on the main thread inside the callback; authString is
                        // null if encryption failed.
                        final String authString = Application.generateAuthorizationString(secretKey, mobile, password);
                        Application.saveAuthorizationString(LoginActivity.this, authString);
                        // Second step, sent only after the first one succeeds, because it needs
                        // the UUID and the encrypted string from it.
                        restService.authentication(uuid, authString)
                                .enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // Integer division groups the status by its first digit,
                                        // e.g. 200 and 204 give 2, 401 gives 4, and 503 gives 5.
                                        switch (response.code() / 100) {
                                            case 2:
                                                // 2XX
                                                Application.saveAuthenticateResponse(LoginActivity.this, response);
                                                // Credentials are saved only after the server has
                                                // accepted them.
                                                Application.saveUsernameAndPassword(LoginActivity.this, mobile, password);
                                                startActivity(new Intent(LoginActivity.this, ZipperActivity.class));
                                                // finish removes this screen from the back stack, so
                                                // Back from ZipperActivity does not return to login.
                                                finish();
                                                break;
                                            case 4:
                                                // 4XX
                                                textError.setText("Invalid Login. Please try again.");
                                                textError.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.INVISIBLE);
                                                break;
                                            // 5xx falls through to default, so server errors share
                                            // one message with any other status class.
                                            case 5:
                                                // 5XX
                                            default:
                                                textError.setText("There's a problem with our servers, please try again later.");
                                                textError.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.INVISIBLE);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        textError.setText("Invalid Login. Please try again.");
                                        textError.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        textError.setText("There's a problem with our servers, please try again later.");
                        textError.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        t.printStackTrace();
                    }
                });
            }
        });

        btnLoginForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.crossfade(layoutLogin, layoutForgot, mShortAnimationDuration);
            }
        });

        // Only the login panel starts visible; each other panel stays hidden until a crossfade
        // shows it.
        layoutForgot.setVisibility(View.GONE);

        btnForgotSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts exactly 10 characters, counted on the raw text, before crossfading to
                // the OTP panel.
                if(editTextForgotMobileNumber.getText().length() == 10) {
                    ViewUtils.crossfade(layoutForgot, layoutEnterOtp, mShortAnimationDuration);
                } else {
                    Toast.makeText(LoginActivity.this, "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnForgotBackToSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.crossfade(layoutForgot, layoutLogin, mShortAnimationDuration);
            }
        });

        layoutEnterOtp.setVisibility(View.GONE);
        btnOtpSentVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editOtpSentEnter.getText().length() != 6) {
                    Toast.makeText(LoginActivity.this, "Invalid OTP", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnOtpSentResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(LoginActivity.this, "OTP Sent.", Toast.LENGTH_SHORT).show();
            }
        });
        btnOtpCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.crossfade(layoutEnterOtp, layoutLogin, mShortAnimationDuration);
            }
        });

        layoutChangePassword.setVisibility(View.GONE);
    }

    /**
     * These listeners are field initializers, which run when the activity is constructed and so
     * before onCreate attaches them.
     */
    private View.OnClickListener resetErrorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textError.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnFocusChangeListener resetErrorOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus hides the error; losing focus leaves it as it is.
            if(hasFocus) {
                textError.setVisibility(View.INVISIBLE);
            }
        }
    };
}
