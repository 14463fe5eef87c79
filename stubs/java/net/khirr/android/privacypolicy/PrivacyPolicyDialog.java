/**
 * Stand-in for khirr's PrivacyPolicyDialog (not served here): a small dialog listing the policy
 * lines with links to the terms of service and the privacy policy, and Accept / Cancel buttons.
 * An acceptance is remembered on the device, so a later show() calls onAccept(false) straight
 * away; the first acceptance calls onAccept(true), and Cancel calls onCancel().
 */
package net.khirr.android.privacypolicy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PrivacyPolicyDialog {

    public interface OnClickListener {
        void onAccept(boolean isFirstTime);

        void onCancel();
    }

    private final Context context;
    private final String termsOfServiceUrl;
    private final String privacyPolicyUrl;
    private final List<String> policyLines = new ArrayList<>();
    private OnClickListener onClickListener;

    public PrivacyPolicyDialog(Context context, String termsOfServiceUrl, String privacyPolicyUrl) {
        this.context = context;
        this.termsOfServiceUrl = termsOfServiceUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public void addPoliceLine(String line) {
        policyLines.add(line);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void show() {
        final SharedPreferences prefs = context.getSharedPreferences(
                "net.khirr.android.privacypolicy", Context.MODE_PRIVATE);

        if (prefs.getBoolean("accepted", false)) {
            if (onClickListener != null) {
                onClickListener.onAccept(false);
            }
            return;
        }

        StringBuilder html = new StringBuilder();
        for (String line : policyLines) {
            html.append("&#8226; ").append(TextUtils.htmlEncode(line)).append("<br/><br/>");
        }
        html.append("<a href=\"").append(TextUtils.htmlEncode(termsOfServiceUrl))
                .append("\">Terms of Service</a><br/><a href=\"")
                .append(TextUtils.htmlEncode(privacyPolicyUrl))
                .append("\">Privacy Policy</a>");

        TextView content = new TextView(context);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, 0);
        content.setText(Html.fromHtml(html.toString()));
        content.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(context)
                .setTitle("Privacy Policy")
                .setView(content)
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) -> {
                    prefs.edit().putBoolean("accepted", true).apply();
                    if (onClickListener != null) {
                        onClickListener.onAccept(true);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    if (onClickListener != null) {
                        onClickListener.onCancel();
                    }
                })
                .show();
    }
}
