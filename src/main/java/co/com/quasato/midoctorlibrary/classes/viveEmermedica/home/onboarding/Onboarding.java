/*
 * Shows a Category in a full-screen dialog with a transparent window. The dialog holds the title,
 * subtitle, a Picasso-loaded image, an HTML description in a WebView, an optional link, an
 * optional video button and an action button. The host builds it with a Category and registers a
 * Listener through setOnClickListener; taps on the action button and the link are forwarded to
 * that Listener. An optional IS_PEDIATRIC_CONTROL argument hides the header title unless the
 * current role is EMERMEDICA. onCreateView inflates the layout or closes the dialog, onViewCreated
 * binds the views, wires the clicks and fills the content, and onStart sizes the window.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.EnumRoleEmermedica;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.video.VideoVW;

import com.squareup.picasso.Picasso;

public class Onboarding extends DialogFragment {

    TextView title;
    TextView subtitle;
    ImageView image;
    ImageView close;
    TextView tvNameButton;
    LinearLayout containerButton;
    WebView description;
    TextView web;
    TextView show_video;
    ImageButton buttonVideo;
    TextView titleOnBoarding;

    Dialog dialog;
    private Listener listener;
    private Category category;
    private Bundle args;
    /**
     * Defaults to false and is only overwritten from the arguments in onViewCreated.
     */
    private Boolean isPediatricControl = false;


    public interface Traveler {
        void goToTravellerLetter();
    }

    /**
     * The category is kept only in this field and is not put in the arguments bundle.
     */
    public Onboarding(Category category) {
        this.category = category;
    }

    /**
     * Used when the system recreates the dialog; with no category it closes (see onCreateView).
     */
    public Onboarding() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null means onViewCreated never runs, and that method reads category
        // throughout.
        if (category == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.mdl_vive_emermedica_onboarding, container, false);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is stored in a field, but onStart fetches it again with getDialog().
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The window can be null. When it exists, the transparent background lets the layout's own
        // background show, and MATCH_PARENT makes the dialog fill the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.textView_vive_emermedica_onboarding_title);
        subtitle = view.findViewById(R.id.textView_vive_emermedica_onboarding_subtitle);
        image = view.findViewById(R.id.imageView_vive_emermedica_category);
        close = view.findViewById(R.id.imageView_vive_emermedica_close);
        show_video = view.findViewById(R.id.show_video);
        containerButton = view.findViewById(R.id.button_vive_emermedica_onboarding_consult);
        tvNameButton = containerButton.findViewById(R.id.custom_button_with_image_text_view_title_button);
        web = view.findViewById(R.id.textViewvive_emermedica_onboarding_url);
        description = view.findViewById(R.id.textView_vive_emermedica_onboarding_description);
        buttonVideo = view.findViewById(R.id.image_button_vive_emermedica_video);
        titleOnBoarding = view.findViewById(R.id.text_title_onboarding);
        // click() needs containerButton, web and close already found. It also reads
        // category.typeButton.typeButton, so it requires a Category whose "button" object was
        // parsed. The listener is read only when a view is tapped.
        click();

        if (getArguments() != null) {
            // If the key is absent, the value falls back to false.
            isPediatricControl = getArguments().getBoolean("IS_PEDIATRIC_CONTROL", false);
        }

        //En control pediátrico, el título solo se muestra para el rol Emermedica
        configTitleOnBoarding();

        containerButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_background_specialist_consult)));
        Log.d("TEST_CATEGORY", "Category: " + category.toString());
        title.setText(category.title);
        subtitle.setText(category.subtitle);

        // A null image hides the view; a failed load shows ic_vive_emermedica_doctors instead.
        if (category.image != null) {
            Picasso.get()
                    .load(category.image)
                    .error(R.drawable.ic_vive_emermedica_doctors)
                    .into(image);
        } else {
            image.setVisibility(View.GONE);
        }


        Log.e("ASD", "onViewCreated: category.description " + category.description);
        // Encoding the HTML as base64 and passing "base64" to loadData stops characters such as
        // '#' and '%' in the description from being read as URL syntax.
        String html = Base64.encodeToString(category.description.getBytes(), Base64.DEFAULT);
        description.loadData(html, "text/html; charset=UTF-8", "base64");
        Log.v("cristoiandescrip", " " + description);
        Log.v("cristoiandescrip", " " + category.description);


        // The link row is shown only when the url text is non-empty. The row displays urlText,
        // while a tap calls onClickLink without passing the url.
        if (!category.url.toString().isEmpty()) {
            web.setVisibility(View.VISIBLE);
            web.setText(category.urlText);

        }

        tvNameButton.setText(category.textButton);

        // An empty video text hides both the video button and its label.
        if (category.video.toString().equals("")) {
            buttonVideo.setVisibility(View.GONE);
            show_video.setVisibility(View.GONE);
        }

        buttonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The empty check is repeated at tap time, and only a non-empty URL starts the
                // video activity.
                if (!category.video.toString().isEmpty()) {

                    String url = String.valueOf(category.video);
                    // VideoVW receives the video address as a string extra named "urlVideo".
                    Intent intent = new Intent(getContext(), VideoVW.class);
                    intent.putExtra("urlVideo", url);
                    Log.v("cistianvideointent", " " + intent);
                    startActivity(intent);
                    Log.v("cistianvideointentstar", " " + intent);

                }
            }
        });
    }

    public void click() {
        // For example, typeButton "1" calls onClickButton. "2", an empty string or any other code
        // calls onClickCall with the tel value from the same JSON object.
        if (category.typeButton.typeButton.equals("1")) {
            containerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickButton();
                }
            });
        } else {
            containerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickCall(category.typeButton.tel);
                }
            });
        }

        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No URL is passed; the host decides what the link opens.
                listener.onClickLink();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon only dismisses the dialog and does not notify the listener.
                dismiss();
            }
        });

    }

    public void setOnClickListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnClickListener(Listener listener, Traveler travellerListener) {
        this.listener = listener;
    }

    /**
     * Outside pediatric control the title keeps the visibility set in the layout. Inside pediatric
     * control it is hidden first, then shown again only for the EMERMEDICA role.
     */
    public void configTitleOnBoarding() {
        if (isPediatricControl) {
            titleOnBoarding.setVisibility(View.GONE);
            if (MiDoctor.getInstance().roleEmermedica != null &&
                    MiDoctor.getInstance().roleEmermedica == EnumRoleEmermedica.EMERMEDICA) {
                titleOnBoarding.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callbacks for the onboarding actions: onClickButton is for button code "1", onClickCall is
     * for every other code, and onClickLink is for the link row.
     */
    public interface Listener {
        void onClickButton();

        /**
         * Este número de teléfono proviene de un objeto REST
         */
        void onClickCall(String number);

        void onClickLink();
    }


}
