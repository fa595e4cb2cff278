/*
 * Wires LoginActivity's annotated view fields to the views with matching ids and clears them
 * again. The one-argument constructor searches the activity's decor view, while the two-argument
 * one takes any root view and assigns each field in turn. A lookup fails if an id is absent or the
 * view has the wrong type. unbind nulls the same fields and may run only once per binding, because
 * a second call throws IllegalStateException.
 */
package com.renratro.android.mobilerecovery.att;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are bound; unbind sets this to null, which marks the binding as
   * cleared.
   */
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // The decor view is the window's top-level view, so every view in the content layout lies
    // beneath it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType looks the id up under source and casts it, failing with a message
    // naming the field if the view is missing or of another type; the panel fields use
    // findRequiredView because they need only a View.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'progressBar'", ProgressBar.class);
    target.layoutLogin = Utils.findRequiredView(source, R.id.layout_login, "field 'layoutLogin'");
    target.editTextMobileNumber = Utils.findRequiredViewAsType(source, R.id.edit_mobile_number, "field 'editTextMobileNumber'", TextInputEditText.class);
    target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'editTextPassword'", TextInputEditText.class);
    target.textError = Utils.findRequiredViewAsType(source, R.id.text_error, "field 'textError'", TextView.class);
    target.btnLoginSignIn = Utils.findRequiredViewAsType(source, R.id.btn_login_sign_in, "field 'btnLoginSignIn'", Button.class);
    target.btnLoginForgot = Utils.findRequiredViewAsType(source, R.id.btn_login_forgot_password, "field 'btnLoginForgot'", Button.class);
    target.layoutForgot = Utils.findRequiredView(source, R.id.layout_forgot, "field 'layoutForgot'");
    target.editTextForgotMobileNumber = Utils.findRequiredViewAsType(source, R.id.edit_forgot_mobile, "field 'editTextForgotMobileNumber'", TextInputEditText.class);
    target.btnForgotSendOtp = Utils.findRequiredViewAsType(source, R.id.btn_forgot_send_otp, "field 'btnForgotSendOtp'", Button.class);
    target.btnForgotBackToSignIn = Utils.findRequiredViewAsType(source, R.id.btn_forgot_back_to_signin, "field 'btnForgotBackToSignIn'", Button.class);
    target.layoutEnterOtp = Utils.findRequiredView(source, R.id.layout_enter_otp, "field 'layoutEnterOtp'");
    target.editOtpSentEnter = Utils.findRequiredViewAsType(source, R.id.edit_otp_enter, "field 'editOtpSentEnter'", TextInputEditText.class);
    target.btnOtpSentVerify = Utils.findRequiredViewAsType(source, R.id.btn_otp_verify, "field 'btnOtpSentVerify'", Button.class);
    target.btnOtpSentResend = Utils.findRequiredViewAsType(source, R.id.btn_otp_resend, "field 'btnOtpSentResend'", Button.class);
    target.btnOtpCancel = Utils.findRequiredViewAsType(source, R.id.btn_otp_cancel, "field 'btnOtpCancel'", Button.class);
    target.layoutChangePassword = Utils.findRequiredView(source, R.id.layout_change_password, "field 'layoutChangePassword'");
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Rejects a second unbind on the same binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding no longer references the activity.
    this.target = null;

    // Every field set in the constructor is cleared here, so both lists must change together when
    // a bound view is added or removed.
    target.progressBar = null;
    target.layoutLogin = null;
    target.editTextMobileNumber = null;
    target.editTextPassword = null;
    target.textError = null;
    target.btnLoginSignIn = null;
    target.btnLoginForgot = null;
    target.layoutForgot = null;
    target.editTextForgotMobileNumber = null;
    target.btnForgotSendOtp = null;
    target.btnForgotBackToSignIn = null;
    target.layoutEnterOtp = null;
    target.editOtpSentEnter = null;
    target.btnOtpSentVerify = null;
    target.btnOtpSentResend = null;
    target.btnOtpCancel = null;
    target.layoutChangePassword = null;
  }
}
