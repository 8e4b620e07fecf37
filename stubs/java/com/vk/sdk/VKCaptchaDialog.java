// Stand-in for the VK SDK's VKCaptchaDialog: shows the captcha error on the activity in front (the
// stand-in's server never asks for a captcha).
package com.vk.sdk;

import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity())
                .setTitle("Введите код с картинки")
                .setMessage(captchaError.errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
