/*
 * Shows a dialog where the user rates a finished chat or video call with a doctor, using two star
 * ratings and a free-text comment. Callers choose the service type with setTypeService and pass
 * the doctor ID, rating key and event time with setData before the view is created, because
 * onCreateView reads them. onCreateView picks the title strings and fetches the doctor's name,
 * specialty, VIP flag and photo through FirebaseManager. Pressing continue requires both ratings
 * to be nonzero, then sends them with the comment through Volleymanager. After a successful send,
 * a low rating shows one more alert before the dialog closes; after an error the dialog closes
 * once the error is logged.
 */
package co.com.quasato.midoctorlibrary.classes.chat.calification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONObject;

public class CalificationVW extends DialogFragment {
    /**
     * Chooses the title text and the service label sent with the rating, which is "chat" or
     * "video".
     */
    public enum TypeService{
        Videocall,
        Chat
    }
    public static final String tag = CalificationVW.class.getSimpleName();

    Context context;
    private FirebaseManager firebaseManager;
    Volleymanager volleyManager;
    String doctorID;
    String keyRating;
    Long dateEvent;

    /**
     * Defaults to Chat, so without a call to setTypeService the dialog shows the chat title and
     * sends "chat".
     */
    TypeService typeService = TypeService.Chat;

    //Views items.
    TextView txtSubjectCalification,txtServiceCalification,txtTitle,txtNameDoctor,txtSpecialityDoctor,txtVIPDoctor;
    RatingBar subjectRating,serviceRating;
    ImageButton btnClose;
    Button btnContinue;
    EditText txtComment;
    ImageView imgDoctor;

    /**
     * Stays null until the first onCreateView on this instance measures the image, so the
     * measurement runs at most once per instance.
     */
    private Integer photoMeasureSize;

    public CalificationVW (){
        // Required empty public constructor
    }

    /**
     * The type is read in onCreateView for the titles and again on continue for the label, so a
     * change made after the view exists only alters the label that is sent.
     */
    public void setTypeService(TypeService service){
        typeService = service;
    }

    /**
     * An empty doctorID skips the doctor lookup. keyRating and dateEvent are passed unchanged to
     * sendCalification.
     */
    public void setData(String doctorID, String keyRating, Long dateEvent){
        this.doctorID = doctorID;
        this.keyRating = keyRating;
        this.dateEvent = dateEvent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This context is kept for the alert builders and string lookups in continueListener,
        // which run later on clicks.
        this.context = inflater.getContext();
        volleyManager = new Volleymanager(context,null);
        firebaseManager = new FirebaseManager();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mdl_chat_calification_vw, container, false);

        txtSubjectCalification = (TextView) view.findViewById(R.id.mdl_calification_lbl_calificate_subject);
        txtServiceCalification = (TextView) view.findViewById(R.id.mdl_calification_lbl_calificate_service);
        subjectRating = (RatingBar) view.findViewById(R.id.mdl_calification_rating_subject);
        serviceRating = (RatingBar) view.findViewById(R.id.mdl_calification_rating_service);
        btnClose = (ImageButton) view.findViewById(R.id.mdl_calification_btn_close);
        btnContinue = (Button) view.findViewById(R.id.mdl_calification_btn_continue);
        txtComment = (EditText) view.findViewById(R.id.mdl_calification_txt_opinion);

        txtTitle = (TextView) view.findViewById(R.id.mdl_chat_calification_title);
        txtNameDoctor = (TextView) view.findViewById(R.id.mdl_chat_calification_name_doctor);
        txtSpecialityDoctor = (TextView) view.findViewById(R.id.mdl_chat_calification_speciality_doctor);
        txtVIPDoctor = (TextView) view.findViewById(R.id.mdl_chat_calification_VIP_doctor);
        imgDoctor = (ImageView) view.findViewById(R.id.mdl_chat_calification_img_doctor);
        // The VIP label stays hidden unless the fetched doctor reports isVip().
        txtVIPDoctor.setVisibility(View.GONE);

        // Only the chat case replaces the service-rating label, so a video call keeps the label
        // text from the layout.
        if(typeService == TypeService.Chat){
            txtTitle.setText(R.string.mdl_calification_title_chat);
            txtServiceCalification.setText(R.string.mdl_calification_chat_calification);
        }else{
            txtTitle.setText(R.string.mdl_calification_title_videoCall);
        }


        //Getting dimensions for image
        if (photoMeasureSize == null) {
            // The image is measured with a width of at most 64 px and no height limit, and the
            // measured height is then doubled. For example, a measured height of 40 gives 80,
            // which is passed as the first argument to RoundCornerTransform.
            imgDoctor.measure(
                    View.MeasureSpec.makeMeasureSpec(64,
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            photoMeasureSize = imgDoctor.getMeasuredHeight() * 2;
            Log.i(tag, "onBindViewHolder: " + photoMeasureSize);
        }

        //Loading doctor data from firebase
        if(!doctorID.equals("")){
            firebaseManager.getDataDoctor(doctorID, new OnFirebaseValue<Doctor>() {
                @Override
                public void onResponse(Doctor doctor) {
                    // A doctor that arrives after the dialog is closed is dropped.
                    if (getContext() == null) {
                        return;
                    }
                    // The localized doctor prefix from resources goes before the full name, joined
                    // by a space.
                    txtNameDoctor.setText(String.format("%s %s",getString(R.string.mdl_suggestedoctor_dr_a),doctor.getFullName()));
                    txtVIPDoctor.setVisibility(doctor.isVip() ? View.VISIBLE : View.GONE);
                    txtSpecialityDoctor.setText(doctor.getMainSpeciality().getFullName());
                    // The photo is loaded only when the doctor has one. Otherwise the image from
                    // the layout stays; while loading, the user icon placeholder shows, and fit()
                    // scales the result to the view.
                    if (doctor.getPhoto() != null) {
                        Picasso.get().load(doctor.getPhoto()).placeholder(R.drawable.mdl_user_icon).transform(new RoundCornerTransform(photoMeasureSize,0)).fit().into(imgDoctor);
                    }
                }
            });
        }



        // Closing sends nothing.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalificationVW.this.dismiss();
            }
        });

        btnContinue.setOnClickListener(continueListener);

        return view;
    }

    /**
     * This listener reads the rating bars, the comment and the context only at click time, so it
     * works even though it is assigned before onCreateView fills those fields.
     */
    View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A RatingBar at 0 means it was not rated, and both ratings are required. The warning
            // alert only dismisses itself, so the rating dialog stays open for another try.
            if (subjectRating.getRating() == 0 || serviceRating.getRating() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.mdl_calification_obligatory))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.mdl_alerts_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            } else {
                // The service label is "chat" for a chat and "video" for a video call. The send
                // time is the current clock in epoch milliseconds, separate from the event time.
                volleyManager.sendCalification(
                        doctorID,
                        keyRating,
                        new Date().getTime(),
                        dateEvent,
                        typeService == TypeService.Chat ? "chat" : "video",
                        subjectRating.getRating(),
                        txtComment.getText().toString(),
                        serviceRating.getRating(),
                        new OnVolleyResponse() {
                            @Override
                            public void onResponse(JSONObject result) {
                                // The send has already succeeded at this point. If either rating
                                // is under 3, for example 2.5, a message is shown. It cannot be
                                // cancelled, so its OK button is the only path, and that button
                                // closes the rating dialog.
                                if (subjectRating.getRating() < 3 || serviceRating.getRating() < 3) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(context.getString(R.string.mdl_calification_badcalification_message))
                                            .setCancelable(false)
                                            .setPositiveButton(context.getString(R.string.mdl_alerts_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    CalificationVW.this.dismiss();
                                                }
                                            });
                                    AlertDialog builderAlert = builder.create();
                                    builderAlert.show();

                                } else {
                                    CalificationVW.this.dismiss();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // An error is logged with the network response when there is one,
                                // and the dialog then closes with no retry.
                                Log.e(tag, "onError: ", error.fillInStackTrace());
                                if (error.networkResponse != null) {
                                    Log.e(tag, "onError: " + error.networkResponse.toString());
                                }
                                CalificationVW.this.dismiss();
                            }
                        });
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog() is null when the fragment is embedded in a layout instead of shown as a
        // dialog; in that case the window is left unchanged.
        if (dialog != null)
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The dialog takes 96% of the screen height, so a 2000 px tall display gives 1920 px.
            // The width fills the screen.
            int height = (int)(size.y * 0.96);

            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,height);
        }
    }

}
