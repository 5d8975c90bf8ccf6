/*
 * Collects header, message, link and button texts through setters, then display builds an
 * AlertDialog from the chosen layout, so setters take effect only when called before display. An
 * app-wide registry keyed by alertKey suppresses duplicates: display marks the key before showing
 * and the dismiss listener clears it. Confirm, the cancel button, back and outside taps all end in
 * dismiss, and answer lets only its first call reach the callback. Confirm calls answer(true)
 * before dismissing, so the listener's later answer(false) is ignored.
 */
package com.dormevik.dormevik.Utils;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import androidx.core.text.HtmlCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dormevik.dormevik.DormeVik;
import com.dormevik.dormevik.R;
import com.squareup.picasso.Picasso;

/**
 * A modal alert: a header (emoji, text, image URL or drawable), a message (HTML when given) with an
 * optional link, a confirm button and, in the "either" layouts, a cancel button. Confirm calls
 * onConfirm; cancel, back and tapping outside call onCancel. The same message is not shown twice
 * at once.
 */
public class TokenConfirmDialog {

    public interface GenericDialogCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * A callback that ignores both answers, for alerts that need no reply.
     */
    public static class EmptyCallback implements GenericDialogCallback {
        @Override
        public void onConfirm() { }
        @Override
        public void onCancel() { }
    }

    private final String tag;
    private final GenericDialogCallback callback;
    private final String confirmText;
    private final int layout;
    private String headerText;
    private String headerColorHex;
    /**
     * 0 means no drawable header, and a headerImageColor of 0 means no tint; display checks both
     * against 0.
     */
    private int headerImage;
    private int headerImageColor;
    private String text;
    private String html;
    private String linkText;
    private String linkUrl;
    /**
     * Defaults to true, so the link shows whenever its text and URL are both non-empty.
     */
    private boolean showLink = true;
    private String cancelText;
    /**
     * Never reset, so one instance reports at most one answer.
     */
    private boolean answered = false;
    private AlertDialog dialog;

    public TokenConfirmDialog(String tag, GenericDialogCallback callback, String confirmText) {
        this(tag, callback, confirmText, R.layout.alert_announce);
    }

    public TokenConfirmDialog(String tag, GenericDialogCallback callback, String confirmText, @LayoutRes int layout) {
        this.tag = tag;
        this.callback = callback;
        this.confirmText = confirmText;
        this.layout = layout;
    }

    /** Emoji or text; a value starting with http is loaded as an image. */
    public void setHeader(String textOrImage) {
        setHeader(textOrImage, null);
    }

    /**
     * colorHex goes to Color.parseColor in display, which accepts forms like "#FF8800" and throws
     * IllegalArgumentException for text it cannot parse.
     */
    public void setHeader(String textOrImage, String colorHex) {
        this.headerText = textOrImage;
        this.headerColorHex = colorHex;
    }

    public void setHeader(@DrawableRes int image) {
        setHeader(image, 0);
    }

    /**
     * color is a colour resource ID resolved with ContextCompat.getColor when shown; 0 leaves the
     * image untinted.
     */
    public void setHeader(@DrawableRes int image, @ColorRes int color) {
        this.headerImage = image;
        this.headerImageColor = color;
    }

    public void setMessage(String text, String linkText, String linkUrl) {
        setMessage(text, linkText, linkUrl, null);
    }

    /**
     * Replaces all four values; a null or empty html makes display fall back to text.
     */
    public void setMessage(String text, String linkText, String linkUrl, String html) {
        this.text = text;
        this.linkText = linkText;
        this.linkUrl = linkUrl;
        this.html = html;
    }

    /** Note the order: the HTML comes second here; showLink false hides the link. */
    public void setMessage(String text, String html, String linkText, String linkUrl, boolean showLink) {
        setMessage(text, linkText, linkUrl, html);
        this.showLink = showLink;
    }

    public void setCancel(String cancelText) {
        this.cancelText = cancelText;
    }

    private String alertKey() {
        // The key is the HTML if non-empty, else the text, else the tag: two dialogs with the text
        // "Log out?" and different tags count as the same alert.
        String key = html != null && !html.isEmpty() ? html : text;
        return key != null && !key.isEmpty() ? key : tag;
    }

    public void display(BaseActivity activity) {
        // Shows nothing and calls neither callback method when there is no live activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String key = alertKey();
        // A duplicate returns silently as well, so its callback is never called.
        if (DormeVik.getInstance().isAlertDisplayed(key)) {
            return;
        }
        // Inflated without a parent because the view goes into the dialog; the layout root's own
        // layout params are therefore ignored.
        View view = LayoutInflater.from(activity).inflate(layout, null);

        TextView unicode = view.findViewById(R.id.alert_announcement_unicode);
        ImageView image = view.findViewById(R.id.alert_announcement_image);
        // A drawable wins over headerText; text starting with "http" (which covers https) is
        // loaded into the image by Picasso, other text goes to the text view. A header the layout
        // has no view for is not shown.
        if (headerImage != 0 && image != null) {
            image.setImageResource(headerImage);
            if (headerImageColor != 0) {
                image.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, headerImageColor)));
            }
            image.setVisibility(View.VISIBLE);
        } else if (headerText != null && headerText.startsWith("http") && image != null) {
            Picasso.with(activity).load(headerText).into(image);
            image.setVisibility(View.VISIBLE);
        } else if (headerText != null && unicode != null) {
            unicode.setText(headerText);
            if (headerColorHex != null) {
                unicode.setBackgroundColor(Color.parseColor(headerColorHex));
            }
            unicode.setVisibility(View.VISIBLE);
        }

        TextView explain = view.findViewById(R.id.alert_announcement_explain);
        if (html != null && !html.isEmpty()) {
            // Compact mode separates block elements with single line breaks.
            explain.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            explain.setText(text);
        }

        TextView link = view.findViewById(R.id.alert_announcement_link);
        // The link appears only when the layout has a link view, showLink is set and both its text
        // and URL are non-empty.
        if (link != null && showLink && linkText != null && !linkText.isEmpty()
                && linkUrl != null && !linkUrl.isEmpty()) {
            link.setText(linkText);
            link.setVisibility(View.VISIBLE);
            link.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))));
        }

        dialog = new AlertDialog.Builder(activity).setView(view).create();
        // Clears the key before answering, so the callback can show the same alert again.
        dialog.setOnDismissListener(d -> {
            DormeVik.getInstance().doneAlert(key);
            answer(false);
        });

        Button ok = view.findViewById(R.id.alert_announcement_ok);
        ok.setText(confirmText);
        // answer(true) runs first, so the answered flag blocks the answer(false) the dismiss
        // listener then makes.
        ok.setOnClickListener(v -> {
            answer(true);
            dialog.dismiss();
        });
        Button cancel = view.findViewById(R.id.alert_announcement_cancel);
        // Layouts without this button skip it; without cancelText the button keeps the layout's
        // own text.
        if (cancel != null) {
            if (cancelText != null) {
                cancel.setText(cancelText);
            }
            cancel.setOnClickListener(v -> dialog.dismiss());
        }

        // Marked before show, so a second display with the same key returns early while this one
        // is open.
        DormeVik.getInstance().displayAlert(key);
        dialog.show();
    }


    /**
     * Called from both the confirm click and the dismiss listener; whichever comes first decides
     * the answer.
     */
    private void answer(boolean confirmed) {
        if (answered) {
            return;
        }
        answered = true;
        if (confirmed) {
            callback.onConfirm();
        } else {
            callback.onCancel();
        }
    }
}
