/*
 * Shows a recovery screen whose visible layout follows a status that the server reports. onResume
 * runs a chained handshake (fetch a secret key, authenticate, request status), and the status
 * response picks one of three layouts, fills in photo and video sizes and shows or hides a
 * missing-files warning. The Start Zipping button sends a zip request; if the server accepts it, a
 * notify request carries the saved email address and the screen moves to the notify layout. All
 * layout changes go through renderByState, which crossfades from the layout held in currentView
 * and then updates it. The email buttons toggle an edit field and save the typed address for later
 * notify requests.
 */
package com.renratro.android.mobilerecovery.att;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZipperActivity extends AppCompatActivity {
    /**
     * The constant names must match the status strings the server sends, because onResume maps
     * them with Status.valueOf; an unknown or differently spelled string makes valueOf throw
     * IllegalArgumentException.
     */
    private enum Status {
        NA,
        DOWNLOAD_INITIATED,
        ZIPPED_UPLOAD_COMPLETED
    }

    /**
     * Layout on screen now, starting as the clear layout; renderByState fades this view out, so it
     * must always point at the visible layout.
     */
    View currentView;
    View layoutPrompt;
    View layoutNotify;
    View layoutReady;

    TextView textPhotoSize;
    TextView textVideoSize;
    TextView textSub1;
    TextView textZippedError;
    Button btnStartZipping;
    Button btnUpdateEmailAddress;
    EditText editEmail;
    Button btnNotifyMe;
    ProgressBar progressBar;

    int animationDuration;
    /**
     * Created in onCreate and shared by every request chain below, so onResume relies on onCreate
     * having run first.
     */
    RestService restService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zipper);

        restService = Application.getRestService(this);

        currentView = findViewById(R.id.layout_zipper_clear);

        progressBar = findViewById(R.id.progress);
        // SRC_IN keeps the spinner drawable's shape but paints it in the accent color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // Stays visible until a successful status response hides it.
        progressBar.setVisibility(View.VISIBLE);

        // Retrieve and cache the system's default "long" animation time.
        animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

        layoutPrompt = findViewById(R.id.layout_zipper_prompt);
        layoutNotify = findViewById(R.id.layout_zipper_update_email);
        layoutReady = findViewById(R.id.layout_zipper_ready);

        textPhotoSize = findViewById(R.id.text_photo_size);
        textVideoSize = findViewById(R.id.text_video_size);

        textZippedError = findViewById(R.id.text_zipped_error);

        btnStartZipping = findViewById(R.id.btn_start_zipping);
        btnStartZipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String uuid = Application.getUuid(ZipperActivity.this);
                final String authToken = Application.getAuthToken(ZipperActivity.this);
                final String endpointId = Application.getEndpointId(ZipperActivity.this);

                // Retrofit runs enqueue callbacks on the Android main thread by default, so the
                // nested callbacks below can change views directly.
                restService.zip(uuid, authToken, endpointId).enqueue(new Callback<ZipRequestResponseBody>() {
                    @Override
                    public void onResponse(Call<ZipRequestResponseBody> call, Response<ZipRequestResponseBody> response) {
                        // Integer division groups codes by class: 200 or 204 gives 2 and
                        // continues, while 404 gives 4 and falls to default, doing nothing.
                        switch (response.code() / 100) {
                            case 2:
                                ZipRequestResponseBody body = response.body();
                                // Only a body with success set starts the notify request;
                                // otherwise the layout stays as it was.
                                if (body.success) {
                                    NotifyRequestBody notifyRequestBody = new NotifyRequestBody();
                                    notifyRequestBody.emailAddress = Application.getEmailAddress(ZipperActivity.this);
                                    // The notify layout is shown on any HTTP response to this
                                    // request, since the status code is not checked. A network
                                    // failure leaves the screen unchanged.
                                    restService.notify(uuid, authToken, endpointId, notifyRequestBody).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            renderByState(Status.DOWNLOAD_INITIATED);
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ZipRequestResponseBody> call, Throwable t) {

                    }
                });
            }
        });

        btnUpdateEmailAddress = findViewById(R.id.btn_update_email);
        // This listener and the Notify Me one use textSub1, editEmail and btnNotifyMe, which are
        // assigned further down. That works because a click can only arrive after onCreate has
        // returned.
        btnUpdateEmailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the edit field and its confirm button while hiding this button;
                // btnNotifyMe's listener reverses the same three visibility changes.
                editEmail.setVisibility(View.VISIBLE);
                btnNotifyMe.setVisibility(View.VISIBLE);
                btnUpdateEmailAddress.setVisibility(View.GONE);
                textSub1.setText("Update your email address and click on 'Notify Me' below.");
            }
        });

        textSub1 = findViewById(R.id.text_sub1);
        textSub1.setText("We'll send you and email at " + Application.getEmailAddress(this));

        editEmail = findViewById(R.id.edit_email);

        btnNotifyMe = findViewById(R.id.btn_notify_me);
        btnNotifyMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is saved exactly as typed, so the next Start Zipping request sends this
                // address in its NotifyRequestBody.
                Application.setEmailAddress(ZipperActivity.this, editEmail.getText().toString());
                textSub1.setText("We'll send you and email at " + editEmail.getText().toString());
                editEmail.setVisibility(View.GONE);
                btnNotifyMe.setVisibility(View.GONE);
                btnUpdateEmailAddress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs every time the activity comes to the foreground, so the status and sizes are fetched
     * again after each return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Fetch the secret key, authenticate, then load the file status.
        restService.secretKey().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, final Response<Void> response) {
                // A non-2xx answer ends the chain here, leaving the spinner visible and the clear
                // layout on screen.
                if (!response.isSuccessful()) {
                    return;
                }
                // Headers.get returns null when a header is absent, and that null is passed on
                // unchanged to the next calls.
                String secretKey = response.headers().get("x-fa-secret-key");
                final String uuid = response.headers().get("x-fa-uuid");
                // The uuid is stored before authentication, so it is saved even if authentication
                // later fails.
                Application.saveUUID(ZipperActivity.this, uuid);
                // The authorization string combines the stored credentials with the secret key
                // just received, so this call must follow the secret-key request.
                restService.authentication(uuid, Application.generateAuthorizationStringFromSavedCredentials(ZipperActivity.this, secretKey))
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // The response is handed to Application before its status code is
                                // checked, so even a failed authentication is recorded.
                                Application.saveAuthenticateResponse(ZipperActivity.this, response);
                                final String authToken = response.headers().get("x-fa-auth-token");
                                final String endpointId = response.headers().get("x-fa-endpoint-id");

                                // Only a 2xx authentication goes on to the status request; there
                                // is no default branch, so other codes end the chain silently.
                                switch (response.code() / 100) {
                                    case 2:
                                        restService.status(uuid, authToken, endpointId).enqueue(new Callback<StatusResponseBody>() {
                                            @Override
                                            public void onResponse(Call<StatusResponseBody> call, Response<StatusResponseBody> response) {
                                                // A null error body marks a successful response, so
                                                // only then is body() read and the layout for the
                                                // server's status shown.
                                                if (response.errorBody() == null) {
                                                    renderByState(Status.valueOf(response.body().status));

                                                    // Each size is divided by 1,000,000 before the "Mb"
                                                    // suffix is added.
                                                    textPhotoSize.setText((response.body().fileStatusDTO.totalImageSize / 1000000) + "Mb Photos");
                                                    textVideoSize.setText((response.body().fileStatusDTO.totalVideoSize / 1000000) + "Mb Videos");

                                                    int errorCount = response.body().fileStatusDTO.totalMissingFiles;
                                                    // When no files are missing the error text is
                                                    // hidden.
                                                    if (errorCount > 0) {
                                                        textZippedError.setVisibility(View.VISIBLE);
                                                        textZippedError.setText("Something went wrong with " + errorCount + " of your files when you uploaded them and we weren't able to include them in your download file.");
                                                    } else {
                                                        textZippedError.setVisibility(View.GONE);
                                                    }
                                                    // Hiding the spinner happens only on this successful
                                                    // status path.
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<StatusResponseBody> call, Throwable t) {

                                            }
                                        });
                                        break;
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {

                            }
                        });
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Crossfades from currentView to the layout for the given status and then records that layout,
     * so the next call fades out the right view. NA shows the prompt, DOWNLOAD_INITIATED shows the
     * email-notify layout and ZIPPED_UPLOAD_COMPLETED shows the ready layout.
     */
    private void renderByState(Status status) {
        switch (status) {
            case NA:
                ViewUtils.crossfade(currentView, layoutPrompt, animationDuration);
                currentView = layoutPrompt;
                break;
            case DOWNLOAD_INITIATED:
                ViewUtils.crossfade(currentView, layoutNotify, animationDuration);
                currentView = layoutNotify;
                break;
            case ZIPPED_UPLOAD_COMPLETED:
                ViewUtils.crossfade(currentView, layoutReady, animationDuration);
                currentView = layoutReady;
                break;
        }
    }
}
