/*
 * Shows a configurable modal whose nested Builder copies the title, subtitle, message, optional
 * HTML, button text, drawable and color values and a cancelable flag straight into a new
 * fragment's fields. The same values are written to the saved-instance bundle and read back in
 * onCreate, so a recreated fragment keeps them. onCreateView binds the views and applies the
 * values through setConfigData, and onActivityCreated then sizes the window: full screen for HTML
 * or long text, otherwise wrapped around the content. The action button notifies the listener and
 * then dismisses the dialog.
 */
package co.com.quasato.midoctorlibrary.classes.common.dialog;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;

public class GeneralDialog extends DialogFragment {

    /**
     * Notified when the action button is pressed, just before the dialog dismisses itself.
     */
    public interface OnGeneralDialogListener{
        void onAccept();
    }

    /**
     * Message length from which the window switches to full screen: a 1500-character message fills
     * the screen, while a 1499-character one wraps its content.
     */
    private static final int MAX_CHARACTERS = 1500;

    private String title;
    private String subtitle;
    private String message;
    private String webView;
    private String textButton;

    /**
     * Resource ids for the action button's background and icon and for the close icon, plus a
     * color int for the button tint; null keeps the layout's own look.
     */
    private Integer backgroundButton;
    private Integer iconButton;
    private Integer colorButton;
    private Integer iconClose;

    /**
     * False hides the close button and blocks dismissal by back press or outside touch; the
     * Builder starts it at true.
     */
    private boolean isCancelable;

    private ConstraintLayout containerMain;
    private TextView textViewTitle;
    private TextView textViewSubtitle;
    private TextView textViewMessage;
    private LinearLayout buttonAction;
    private ImageView iconButtonAction;
    private TextView textViewButtonAction;
    private ImageView buttonClose;
    private LinearLayout getGeneralContainerData;
    private ScrollView generalContainerText;
    private WebView webViewContent;

    /**
     * Must be set through setListener before the action button can be pressed, because its click
     * handler calls onAccept directly.
     */
    private OnGeneralDialogListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment receives a bundle; a fresh one keeps the values the Builder
        // copied in.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            subtitle = savedInstanceState.getString("subtitle");
            message = savedInstanceState.getString("message");
            webView = savedInstanceState.getString("webView");
            textButton = savedInstanceState.getString("textButton");
            // The Integer fields go through getSerializable so that an unset value comes back as
            // null rather than as 0.
            backgroundButton = (Integer) savedInstanceState.getSerializable("backgroundButton");
            iconButton = (Integer) savedInstanceState.getSerializable("iconButton");
            colorButton = (Integer) savedInstanceState.getSerializable("colorButton");
            iconClose = (Integer) savedInstanceState.getSerializable("iconClose");
            // A missing key falls back to true, the same default the Builder uses.
            isCancelable = savedInstanceState.getBoolean("isCancelable", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("subtitle", subtitle);
        outState.putString("message", message);
        outState.putString("webView", webView);
        outState.putString("textButton", textButton);
        outState.putSerializable("backgroundButton", backgroundButton);
        outState.putSerializable("iconButton", iconButton);
        outState.putSerializable("colorButton", colorButton);
        outState.putSerializable("iconClose", iconClose);
        outState.putBoolean("isCancelable", isCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.general_dialog, container, false);
        containerMain = view.findViewById(R.id.general_dialog_container_main);
        textViewTitle = view.findViewById(R.id.general_dialog_text_view_title);
        textViewSubtitle = view.findViewById(R.id.general_dialog_text_view_subtitle);
        textViewMessage = view.findViewById(R.id.general_dialog_text_view_message);
        buttonClose = view.findViewById(R.id.general_dialog_button_close);
        buttonAction = view.findViewById(R.id.general_dialog_button_action);
        iconButtonAction = buttonAction.findViewById(R.id.custom_button_with_image_image_button);
        textViewButtonAction = buttonAction.findViewById(R.id.custom_button_with_image_text_view_title_button);

        getGeneralContainerData = view.findViewById(R.id.general_dialog_container_data);
        generalContainerText = view.findViewById(R.id.general_dialog_container_text);
        webViewContent = view.findViewById(R.id.general_dialog_web_view);

        // Clears the button's text and icon so that only values supplied through the Builder
        // appear on it.
        textViewButtonAction.setText("");
        iconButtonAction.setImageDrawable(null);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The listener runs first and dismissal follows, so onAccept is called before the dialog
        // starts closing.
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccept();
                dismiss();
            }
        });
        Log.d("TEST_DATA","onCreateView");
        setConfigData();
        return view;
    }

    /**
     * Each value left null keeps the layout's default, so only the configured parts change.
     */
    private void setConfigData() {
        Log.d("TEST_DATA","setData");
        Log.d("TEST_DATA","isCancelable: " + isCancelable);
        if (!isCancelable) {
            buttonClose.setVisibility(View.GONE);
            // setCancelable on the DialogFragment also stops back presses and outside touches from
            // closing it.
            this.setCancelable(false);
        }
        if (title != null) {
            textViewTitle.setText(title);
        }
        if (subtitle != null) {
            textViewSubtitle.setText(subtitle);
            textViewSubtitle.setVisibility(View.VISIBLE);
        }
        // The Builder defaults message to an empty string, so this view is made visible even when
        // no message was given.
        if (message != null) {
            textViewMessage.setText(message);
            textViewMessage.setVisibility(View.VISIBLE);
        }
        // An empty button text counts as unset and leaves the action button's visibility
        // untouched.
        if (textButton != null && !textButton.equals("")) {
            textViewButtonAction.setText(textButton);
            buttonAction.setVisibility(View.VISIBLE);
        }
        if (backgroundButton != null) {
            buttonAction.setBackground(ContextCompat.getDrawable(this.requireContext(), backgroundButton));
        }
        if (iconButton != null) {
            // The icon is set as the image view's background rather than as its image source.
            iconButtonAction.setBackground(ContextCompat.getDrawable(this.requireContext(), iconButton));
        }
        // Applied after the background drawable, so the color tints whichever background the
        // button ends up with.
        if (colorButton != null) {
            buttonAction.setBackgroundTintList(ColorStateList.valueOf(colorButton));
        }
        if (iconClose != null) {
            buttonClose.setImageDrawable(ContextCompat.getDrawable(this.requireContext(), iconClose));
        }

        // HTML content replaces the scrollable text container rather than appearing beside it.
        if(webView != null && !webView.equals("")) {
            Log.d("TEST_DATA","webView: " + webView);
            generalContainerText.setVisibility(View.GONE);
            webViewContent.loadDataWithBaseURL(null, webView, "text/html", "UTF-8", null);
            webViewContent.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(OnGeneralDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Runs after onCreateView, once the dialog window exists, so window sizing happens here rather
     * than while the views are bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            // A transparent window background leaves only the inflated layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Any non-null webView string, even an empty one, or a message of at least
            // MAX_CHARACTERS makes the window fill the screen.
            if (webView != null || message.length() >= MAX_CHARACTERS) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }else {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Replacing the layout params drops the container's old constraints, so they are
                // rebuilt below: cloned from the parent, pinned between the title's bottom and the
                // action button's top, then applied.
                getGeneralContainerData.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                ConstraintSet set = new ConstraintSet();
                set.clone(containerMain);
                set.connect(getGeneralContainerData.getId(),ConstraintSet.TOP, textViewTitle.getId(), ConstraintSet.BOTTOM);
                set.connect(getGeneralContainerData.getId(),ConstraintSet.BOTTOM, buttonAction.getId(), ConstraintSet.TOP);
                set.applyTo(containerMain);
            }
        }
    }

    /**
     * Collects the dialog settings; build copies them into a new GeneralDialog without further
     * checks, so each call returns a separate instance.
     */
    public static final class Builder{
        private String title;
        private String subtitle;
        private String message;
        private String textButton;
        private String webView;

        private Integer backgroundButton;
        private Integer iconButton;
        private Integer colorButton;
        private Integer iconClose;

        private boolean isCancelable;

        /**
         * Starts as a cancelable dialog with an empty message; every other setting stays null
         * until it is set.
         */
        public Builder() {
            this.isCancelable = true;
            this.message = "";
        }

        public Builder cancelable(boolean isCancelable){
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder title(String title){
            this.title = title;
            return this;
        }

        public Builder subtitle(String subtitle){
            this.subtitle = subtitle;
            return this;
        }

        public Builder message(String message){
            this.message = message;
            return this;
        }

        public Builder textButton(String textButton){
            this.textButton = textButton;
            return this;
        }

        /**
         * Takes a drawable resource id, whereas colorButton expects a color int rather than a
         * resource id.
         */
        public Builder backgroundButton(int backgroundButton){
            this.backgroundButton = backgroundButton;
            return this;
        }

        public Builder iconButton(int iconButton){
            this.iconButton = iconButton;
            return this;
        }

        public Builder colorButton(int colorButton){
            this.colorButton = colorButton;
            return this;
        }

        public Builder iconClose(int iconClose){
            this.iconClose = iconClose;
            return this;
        }

        public Builder webView(String webView){
            this.webView = webView;
            return this;
        }

        /**
         * The listener is not part of the Builder and must be added with setListener on the
         * returned dialog.
         */
        public GeneralDialog build(){
            GeneralDialog modal = new GeneralDialog();
            modal.isCancelable = this.isCancelable;
            modal.title = this.title;
            modal.subtitle = this.subtitle;
            modal.message = this.message;
            modal.textButton = this.textButton;
            modal.backgroundButton = this.backgroundButton;
            modal.iconButton = this.iconButton;
            modal.colorButton = this.colorButton;
            modal.iconClose = this.iconClose;
            modal.webView = this.webView;
            return modal;
        }
    }
}
