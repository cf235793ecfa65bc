/*
 * Collects a feedback text, a contact and an optional image, and submits them through
 * ApiClient.submitFeedback while a non-cancelable loading dialog is shown. The attach button hands
 * off to FeedbackImagePicker, which is built with this activity as its listener. The activity
 * forwards its activity results to the picker, and onImageReady stores the image as Base64 in
 * attach. On success the screen closes; on failure it stays open with its input so the user can
 * send again.
 */
package io.cymeria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.stats.FeedbackImagePicker;
import io.cymeria.hd.ui.LoadingDialog;

/**
 * Feedback screen: the text, a contact and an optional picked image (sent Base64 as "attach").
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener, FeedbackImagePicker.ImageListener {
    private EditText contentEdit;
    private EditText contactEdit;
    private Button attachButton;
    private FeedbackImagePicker imagePicker;
    private LoadingDialog loadingDialog;
    /**
     * Stays empty until an image is ready, so a send without a picked image passes an empty string
     * as the attachment.
     */
    private String attach = "";

    public static void startFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = (EditText)findViewById(R.id.feedback_content);
        contactEdit = (EditText)findViewById(R.id.feedback_contact);
        attachButton = (Button)findViewById(R.id.feedback_attach);
        attachButton.setOnClickListener(this);
        findViewById(R.id.feedback_send).setOnClickListener(this);
        imagePicker = new FeedbackImagePicker(this);
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_attach:
                imagePicker.pickImage();
                break;
            case R.id.feedback_send:
                send();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception while the picker reads the result becomes a short toast instead of
        // reaching the framework, and attach keeps its earlier value.
        try {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Toast.makeText(this, R.string.feedback_image_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImageReady(byte[] data) {
        // NO_WRAP leaves no line breaks in the encoded text; a second picked image replaces the
        // first.
        attach = Base64.encodeToString(data, Base64.NO_WRAP);
        attachButton.setText(R.string.feedback_attached);
    }

    private void send() {
        String content = contentEdit.getText().toString().trim();
        // The text is trimmed first, so text of only spaces counts as empty and no request is
        // made.
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        // The kind sent is always "feedback"; the contact is trimmed but may be empty.
        ApiClient.submitFeedback(content, "feedback", contactEdit.getText().toString().trim(), attach, new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] data) {
            }

            @Override
            public void onSuccess(Object resData) {
                loadingDialog.dismiss();
                Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(int errorCode) {
                // Only the dialog goes away here; the typed text and any attachment remain for a
                // retry.
                loadingDialog.dismiss();
                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
