/*
 * Hosts the library's screens in one activity. onCreate reads the launch extras, picks a first
 * fragment by TYPE_SERVICE and adds it to the main container. Later navigation from fragments
 * comes back through the FragmentNavigationListener methods, which replace the container's
 * fragment and push it on the back stack. New intents either bring back the call screen, slide in
 * a banner for chat notifications, or start the incoming-call activity. Call activities report
 * back through onActivityResult, which opens a rating dialog for users or a medical note for
 * specialists.
 */
package co.com.quasato.midoctorlibrary.classes;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu.AutogestionMenuVW;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.BeneficiaryVW;
import co.com.quasato.midoctorlibrary.classes.chat.calification.CalificationVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.ListVW;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatVW;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.SuggesteDoctorVW;
import co.com.quasato.midoctorlibrary.classes.general.FragmentNavigationListener;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall.IncomingCallVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.ViveEmermedicaHomeVW;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MiDoctorActivity extends AppCompatActivity implements FragmentNavigationListener {

    private static final String TAG = MiDoctorActivity.class.getSimpleName();
    /**
     * Request code shared by the three call activities; onActivityResult only handles results that
     * carry this code.
     */
    private static final int videoCallRequestCode = 1;
    /**
     * Fixed view id given to the custom view inflated into the toolbar, so switchToolbar and
     * resetToolbar can find and remove it later.
     */
    private static final int toolbarViewID = 1101;

    /**
     * Bundle para mantener la referencia del patient.
     */
    private static final String FIREBASE_USER_ID = "FIREBASE_USERID";
    /**
     * Saved-state and argument key for whether a patient was chosen; always written together with
     * FIREBASE_USER_ID.
     */
    private static final String USER_SELECTED = "USER_SELECTED";

    /**
     * Static, so it is shared by every instance; set true in onCreate and onResume and false in
     * onDestroy.
     */
    public static boolean isVisible = false;
    Toolbar toolbar;
    /**
     * Launch extras of the intent. onCreate, showBeneficiary and the notification dialog read and
     * write it, and clones of it become fragment arguments.
     */
    Bundle args;
    /**
     * Set only through setSelectedPatient and null until then; generateMessageAlert and
     * changePatient read its id, so they expect it to be set.
     */
    private Patient selectedPatient;
    /**
     * Boxed Boolean: null until it is restored from saved state or set by setSelectedPatient.
     */
    private Boolean isSelectedPatient;
    private Roles userRol;
    /**
     * Layout resource currently inflated into the toolbar. It is 0 at start and -1 after
     * resetToolbar, neither a real layout id, so the next switchToolbar with a real layout always
     * inflates.
     */
    int currentToolbarLayout = 0;
    private ConstraintLayout mainLayout;
    private TextView txtBadgeBell;
    /**
     * Handler from the latest showNotification; the dialog's positive button clears its pending
     * removal.
     */
    private Handler closeNotification;
    private Context context;
    private FirebaseManager firebaseManager;

    /**
     * Patient id restored from saved state; empty means none was saved.
     */
    private String idSelected = "";
    /**
     * Agreement id of the current chat context, taken from CONVENIO_ID when IS_CONVENIO is true
     * and updated by changeConvenio.
     */
    private String currentIdBA = "";
    private MenuItem bellItem;
    /**
     * Unread count from Firebase; setupBadge shows it capped at 99 and hides the badge when it is
     * 0.
     */
    private int badgeBell = 0;
    /**
     * Wanted visibility of the bell item, kept even while the options menu does not exist yet.
     */
    boolean stateBell = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Initializes the library singleton when the activity starts without it, then loads its
        // basic data; the callback only logs whether that worked.
        if (MiDoctor.getInstance() == null) {
            MiDoctor.initialize(this);
            MiDoctor.getInstance().getBasicData(new OnFirebaseValue<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    if (!response) {
                        Log.e(TAG, "onResponse: ERROR CONNECTING");
                    } else {
                        Log.i(TAG, "onResponse: SUCCESS");
                    }
                }
            }, true);
        }

        firebaseManager = new FirebaseManager();

        // On recreation the saved patient id and flag are restored; they are copied into args
        // further down.
        if (savedInstanceState != null) {
            idSelected = savedInstanceState.getString(FIREBASE_USER_ID, "");
            isSelectedPatient = savedInstanceState.getBoolean(USER_SELECTED, false);
        }

        setContentView(R.layout.mdl_midoctor_activity);
        mainLayout = findViewById(R.id.mdl_main_layout);
        toolbar = findViewById(R.id.toolbar);


        args = getIntent().getExtras();
        // Role 0 maps to a user and any other number to a specialist; a missing key reads as 0 and
        // so as a user.
        userRol = args.getInt("USER_ROLE") == 0 ? Roles.USUARIO : Roles.ESPECIALISTA;

        Log.i("argsMiDoctor", "");
        // currentIdBA is taken from the extras only when IS_CONVENIO is true; otherwise it stays
        // empty.
        if (args.containsKey("IS_CONVENIO") && args.getBoolean("IS_CONVENIO", false)) {
            currentIdBA = args.getString("CONVENIO_ID");

        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Chat");

        // The toolbar arrow goes through onBackPressed so fragments can block it and the
        // exit-to-host logic runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If a call is still running, the call screen is brought back on top; this activity still
        // builds its own content underneath.
        if (CallPT.getEnLlamada()) {
            startActivity(new Intent(getApplicationContext(), CallVW.class));
            Log.e(TAG, "onCreate: RETURNING TO CALLPT");
        } else {
            Log.e(TAG, "onCreate: NO CALLPT EN LLAMADA");
        }

        Log.d(TAG, "id:" + idSelected);
        // Puts the restored patient back into args so fragments built from args see it.
        if (!idSelected.equals("")) {
            args.putString(FIREBASE_USER_ID, idSelected);
            args.putBoolean(USER_SELECTED, isSelectedPatient);
        }

        if (findViewById(R.id.mdl_main_container) != null) {
            // After recreation the fragment manager restores the previous fragments itself, so
            // adding a new one here would stack a duplicate.
            if (savedInstanceState != null) {
                return;

            }
            // TYPE_SERVICE picks the first screen; a value that matches no branch closes the
            // activity.
            if (args.containsKey("TYPE_SERVICE")) {
                if (args.getString("TYPE_SERVICE", "").equals("chat")) {
                    ChatVW chatVW = new ChatVW();
                    // Cloned so the extra chat keys put below do not change the shared args.
                    Bundle chatArgs = (Bundle) args.clone();
                    // USER_SELECTED_ID other than the user's own id marks a chat on behalf of a
                    // relative. The signed-in user is then recorded as FAMILIAR_ID.
                    if (args.containsKey("USER_SELECTED_ID") && !args.getString("USER_SELECTED_ID").equals(MiDoctor.getInstance().getUserID())) {
                        chatArgs.putString(FIREBASE_USER_ID, args.getString("USER_SELECTED_ID"));
                        chatArgs.putBoolean("IS_FAMILIAR", true);
                        chatArgs.putString("FAMILIAR_ID", MiDoctor.getInstance().getUserID());
                    } else {
                        chatArgs.putString(FIREBASE_USER_ID, MiDoctor.getInstance().getUserID());
                    }
                    chatVW.setArguments(chatArgs);
                    getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, chatVW, ChatVW.class.getSimpleName()).commit();
                } else if (args.getString("TYPE_SERVICE", "").equals("etriage")) {
                    // etriage and pediatricControl both open the beneficiary list; showBeneficiary
                    // tells them apart by reading TYPE_SERVICE again.
                    showBeneficiary();
                } else if (args.getString("TYPE_SERVICE", "").equals("pediatricControl")) {
                    showBeneficiary();
                } else if (args.getString("TYPE_SERVICE", "").equals("viveEmermedica")) {
                    showViveEmermedica();
                } else if (args.getString("TYPE_SERVICE", "").equals("autoGestion")) {
                    showAuntoGestion();
                } else if (args.getString("TYPE_SERVICE", "").equals("call")) {
                    // launchCall: the list's presenter starts the call once the patient is known.
                    ListVW listVW = new ListVW();
                    listVW.setArguments((Bundle) args.clone());
                    getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, listVW, ListVW.class.getSimpleName()).commit();
                } else if (args.getString("TYPE_SERVICE", "").equals("calling")) {
                    launchInCommingCall(args);
                } else {
                    finish();
                }
            } else {
                // No service named: the telemedicine list (launchTelemedicine, launchTelemedicineWithBA).
                ListVW listVW = new ListVW();
                listVW.setArguments((Bundle) args.clone());
                getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, listVW, ListVW.class.getSimpleName()).commit();
            }
        }
        isVisible = true;

        getBadgeNotification();
    }

    /**
     * Passes only the isPediatricControl flag: TYPE_SERVICE "pediatricControl" gives true,
     * "etriage" gives false.
     */
    public void showBeneficiary() {
        BeneficiaryVW beneficiaryVW = new BeneficiaryVW();
        Bundle beneficiaryArgs = new Bundle();
        beneficiaryArgs.putBoolean("isPediatricControl", args.getString("TYPE_SERVICE", "").equals("pediatricControl"));
        beneficiaryVW.setArguments(beneficiaryArgs);
        getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, beneficiaryVW, BeneficiaryVW.class.getSimpleName()).commit();
    }

    /**
     * Adds the home screen for this service and hides the activity toolbar; nothing in this class
     * makes the toolbar visible again.
     */
    public void showViveEmermedica() {
        ViveEmermedicaHomeVW vw = new ViveEmermedicaHomeVW();
        getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, vw, ViveEmermedicaHomeVW.class.getSimpleName()).commit();
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Adds the self-management menu and hides the toolbar, the same way showViveEmermedica does.
     */
    public void showAuntoGestion() {
        AutogestionMenuVW vw = new AutogestionMenuVW();
        getSupportFragmentManager().beginTransaction().add(R.id.mdl_main_container, vw, AutogestionMenuVW.class.getSimpleName()).commit();
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While a call is ongoing, any new intent just reopens the call screen; launchCall does
        // not pass the extras on.
        if (CallPT.getEnLlamada()) {
            Bundle bundle = intent.getExtras();
            launchCall(bundle);
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("TYPE_SERVICE")) {
                    // For a chat notification the banner is shown unless the open chat already
                    // matches both the sender and the agreement.
                    if (bundle.getString("TYPE_SERVICE").equals("notificacion")) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mdl_main_container);
                        if (fragment instanceof ChatVW) {
                            // The open chat is with a different contact, so the banner is shown.
                            if (!((ChatVW) fragment).getCurrentContactId().equals(bundle.getString("idSender"))) {
                                showNotification(bundle);
                            } else {
                                try {
                                    // Same contact: the agreement context in the additionalData
                                    // JSON decides. Example: notificationBA "1" with idBA "A"
                                    // while the chat's BA id is "B" shows the banner; a
                                    // notificationBA other than "1" shows it only when the open
                                    // chat belongs to some agreement.
                                    String additionalDataJson = (String) bundle.get("additionalData");
                                    JSONObject jsonObject = new JSONObject(additionalDataJson);
                                    if (jsonObject.getString("notificationBA").equals("1")) {
                                        String idBA = jsonObject.getString("idBA");
                                        if (!((ChatVW) fragment).getCurrentBAId().equals(idBA)) {
                                            showNotification(bundle);
                                        }
                                    } else {
                                        if (!((ChatVW) fragment).getCurrentBAId().equals("")) {
                                            showNotification(bundle);
                                        }
                                    }
                                } catch (JSONException jsonEx) {
                                    // Malformed JSON or a missing key ends here, and no banner is
                                    // shown.
                                    jsonEx.printStackTrace();
                                }
                            }
                        } else {
                            showNotification(bundle);
                        }
                    } else if (bundle.getString("TYPE_SERVICE").equals("calling")) {
                        // An incoming-call notice starts IncomingCallVW with the notification's
                        // extras.
                        launchInCommingCall(bundle);
                    }
                }
            }
        }
    }

    /**
     * Inflates a banner, slides it down into place over 300 ms, pins it across the top of the main
     * layout and removes it after 4000 ms.
     */
    private void showNotification(final Bundle bundle) {
        LayoutInflater minflater = getLayoutInflater();
        final View notification = minflater.inflate(R.layout.mdl_chat_notification_vw, null);
        String notificationType = bundle.getString("notificationType");
        // Without notificationType nothing is shown or added to the layout.
        if (notificationType == null) return;

        // Type "5" replaces the layout's default text with the doctor-available message; other
        // types keep the default text.
        if (notificationType.equals("5")) {
            TextView txtMessage = notification.findViewById(R.id.mdl_chat_notificationText);
            txtMessage.setText(getString(R.string.mdl_chat_notification_doctor_available));
        }

        ConstraintSet set = new ConstraintSet();
        mainLayout.addView(notification, 0);
        notification.setY(-100);
        notification.animate().translationY(0).setDuration(300);

        // The set is cloned after the view is added so it includes the banner; width 0 with both
        // start and end connected makes the banner match the layout's width.
        set.clone(mainLayout);
        set.constrainWidth(notification.getId(), 0);
        set.connect(notification.getId(), ConstraintSet.TOP, mainLayout.getId(), ConstraintSet.TOP, 0);
        set.connect(notification.getId(), ConstraintSet.START, mainLayout.getId(), ConstraintSet.START, 0);
        set.connect(notification.getId(), ConstraintSet.END, mainLayout.getId(), ConstraintSet.END, 0);
        set.applyTo(mainLayout);

        // A new Handler is made on each call and only the latest is kept in the field, but every
        // posted removal still runs.
        closeNotification = new Handler();
        closeNotification.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainLayout.removeView(notification);
            }
        }, 4000);

    }


    /**
     * Builds the confirmation text by joining resource strings: the open prompt, an agreement part
     * when microSD is true, an other-profile part when a user's target profile is not the selected
     * patient, and the closing question. idSender and idBA do not change the result.
     */
    private String generateMessageAlert(String idSender, boolean isFamily, boolean microSD, String idBA, String idFamily) {
        String alert = getString(R.string.mdl_chat_notification_message_open);

        if (microSD) {
            alert = String.format("%s %s", alert, getString(R.string.mdl_chat_notification_with_agreement));
        }
        if (userRol == Roles.USUARIO) {
            // For a family chat the target profile is idFamily; otherwise it is the signed-in
            // user.
            String idUser = ((!isFamily) ? (MiDoctor.getInstance().getUserID()) : idFamily);
            if (!selectedPatient.getId().equals(idUser)) {
                if (microSD) {
                    // After the agreement part, the other-profile string is joined without a
                    // space; otherwise a space separates the parts.
                    alert = String.format("%s%s", alert, getString(R.string.mdl_chat_notification_with_other_profile));
                } else {
                    alert = String.format("%s %s", alert, getString(R.string.mdl_chat_notification_other_profile));
                }

            }
        }

        alert = String.format("%s %s", alert, getString(R.string.mdl_chat_notification_are_you_sure_open_chat));
        return alert;
    }

    /**
     * Asks before switching chats, and the dialog cannot be dismissed by back or by touching
     * outside. Yes updates the list's agreement and patient, rewrites args for the new chat, opens
     * it and drops the banner; No only closes the dialog.
     */
    private void showAlertChange(String message, String idSender, final View notification, final boolean finalIsFamily,
                                 final String finalIdFamily, final boolean finalIsBA, final String finalIdBA, final String finalCategoryBA) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.mdl_positiveResponse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeConvenio(finalIdBA, finalCategoryBA);
                        // The default target is the signed-in user; a family chat overrides it
                        // with the relative's id and records the user as FAMILIAR_ID.
                        args.putString(FIREBASE_USER_ID, MiDoctor.getInstance().getUserID());
                        if (userRol == Roles.USUARIO) {
                            if (finalIsFamily) {
                                args.putString("FAMILIAR_ID", MiDoctor.getInstance().getUserID());
                                args.putString(FIREBASE_USER_ID, finalIdFamily);
                                changePatient(finalIdFamily);
                            } else {
                                changePatient(MiDoctor.getInstance().getUserID());
                            }
                        }
                        args.putBoolean("IS_FAMILIAR", finalIsFamily);
                        // USER_REMOTE_ID is what launchChat compares with the open chat's contact.
                        args.putString("USER_REMOTE_ID", idSender);
                        args.putBoolean("IS_CONVENIO", finalIsBA);
                        // Outside an agreement the keys are set to empty strings, so an id left
                        // over in args is not carried into the new chat.
                        if (finalIsBA) {
                            args.putString("CONVENIO_ID", finalIdBA);
                            args.putString("CONVENIO_CAT", finalCategoryBA);
                        } else {
                            args.putString("CONVENIO_ID", "");
                            args.putString("CONVENIO_CAT", "");
                        }
                        launchChat(args);
                        mainLayout.removeView(notification);
                        // Cancels the latest handler's pending removal, since the banner is
                        // already removed.
                        closeNotification.removeCallbacksAndMessages(null);
                    }
                })
                .setNegativeButton(getString(R.string.mdl_negativeResponse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Acts only when the id differs from the selected patient, and only if the list fragment can
     * be found by its tag.
     */
    private void changePatient(String idPatient) {
        if (!selectedPatient.getId().equals(idPatient)) {
            Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(ListVW.class.getSimpleName());
            if (fragment instanceof ListVW) {
                ((ListVW) fragment).selectPatient(idPatient);
            }
        }
    }

    /**
     * Records a new agreement id and passes it with its category to the list fragment; an equal id
     * changes nothing.
     */
    private void changeConvenio(String IdBA, String category) {
        if (!currentIdBA.equals(IdBA)) {
            currentIdBA = IdBA;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ListVW.class.getSimpleName());
            if (fragment instanceof ListVW) {
                ((ListVW) fragment).setBA(IdBA, category);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes, all status-bar notifications posted by the app are
        // cleared.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        isVisible = true;
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Leaving the activity also clears the library's in-chat flag and deletes the temporary
        // chat files.
        isVisible = false;
        MiDoctor.getInstance().inChat = false;
        trimCache();
    }

    /**
     * Removes the tmpChat folder under the app's external files directory; any exception is
     * swallowed.
     */
    private void trimCache() {
        try {

            File dir = new File(context.getExternalFilesDir(null), "tmpChat");
            if (dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first, children before their parent, because File.delete does not remove a
     * non-empty directory.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }

        // The directory is now empty so delete it
        if (dir != null)
            dir.delete();

    }

    /**
     * Reopens the running call screen; the bundle is not put on the intent.
     */
    private void launchCall(Bundle args) {
        Intent intent = new Intent(this, CallVW.class);
        startActivityForResult(intent, videoCallRequestCode);
    }

    /**
     * All call activities share videoCallRequestCode, so their results all go to callResultsAnswer
     * or callResultsNoAnswer.
     */
    public void launchInCommingCall(Bundle args) {

        Intent intent = new Intent(this, IncomingCallVW.class);
        intent.putExtras(args);
        startActivityForResult(intent, videoCallRequestCode);
    }

    @Override
    public void launchCalling(Bundle args) {
        Intent intent = new Intent(this, CallingVW.class);
        intent.putExtras(args);
        startActivityForResult(intent, videoCallRequestCode);
    }


    /**
     * Opens a new ChatVW only when the requested contact or agreement differs from the open chat;
     * otherwise it pops back to that chat. Example: open chat with contact X and BA "", args with
     * USER_REMOTE_ID X and CONVENIO_ID "" only pop; CONVENIO_ID "7" instead replaces the chat.
     */
    @Override
    public void launchChat(Bundle args) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatVW.class.getSimpleName());

        String idSender = "";
        String currentIdBA = "";
        if (fragment instanceof ChatVW) {
            idSender = ((ChatVW) fragment).getCurrentContactId();
            // Null ids become empty strings so the equals checks below cannot throw; with no chat
            // open both stay empty.
            idSender = (idSender == null) ? "" : idSender;
            currentIdBA = ((ChatVW) fragment).getCurrentBAId();
            currentIdBA = (currentIdBA == null) ? "" : currentIdBA;
        }


        if (!idSender.equals(args.getString("USER_REMOTE_ID")) || !currentIdBA.equals(args.getString("CONVENIO_ID", ""))) {
            Fragment currentFragment = new ChatVW();
            currentFragment.setArguments(args);
            // The inclusive pop removes the earlier chat entry, if it is on the back stack, and
            // everything above it before the new chat is pushed.
            getSupportFragmentManager().popBackStack(ChatVW.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            navigateToFragment(currentFragment);
        } else {
            // Flag 0 pops down to the chat entry but keeps it showing.
            getSupportFragmentManager().popBackStack(ChatVW.class.getSimpleName(), 0);
        }
    }

    @Override
    public void goBackToChat() {
        // Pops everything above the latest back-stack entry named after ChatVW, leaving that chat
        // visible.
        getSupportFragmentManager().popBackStack(ChatVW.class.getSimpleName(), 0);
    }

    @Override
    public void goBack() {
        onBackPressed();
    }


    /**
     * Each fragment is tagged, and its back-stack entry named, with its simple class name;
     * launchChat, changePatient and changeConvenio find fragments by these names.
     */
    protected void replace(Fragment fragment) {
        // Does nothing once the activity is destroyed.
        if (isDestroyed()) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mdl_main_container, fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss allows navigation after onSaveInstanceState without an
        // exception; the change can then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as replace(fragment) except that the back-stack entry is added only when clearStack is
     * true; with false the replacement is not recorded, so back does not undo it.
     */
    protected void replace(Fragment fragment, boolean clearStack) {
        if (isDestroyed()) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mdl_main_container, fragment, fragment.getClass().getSimpleName());
        if (clearStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only once a patient has been chosen; onCreate restores these keys.
        if (selectedPatient != null) {
            state.putString(FIREBASE_USER_ID, selectedPatient.getId());
            state.putBoolean(USER_SELECTED, isSelectedPatient);
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        MiDoctor.getInstance().inChat = false;
        // With an empty back stack the activity closes: as task root it first starts the host
        // app's launch intent, otherwise it just finishes, and both paths call returnCallbackChat.
        // If the root has no launch intent, the default back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (isTaskRoot()) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.mdl_package_main));
                if (intent != null) {
                    MiDoctor.getInstance().returnCallbackChat();
                    startActivity(intent);
                    MiDoctorActivity.this.finish();
                    return;
                }
            } else {
                MiDoctor.getInstance().returnCallbackChat();
                MiDoctorActivity.this.finish();
            }
        } else {
            try {
                // The current fragment can veto back through isBackEnabled; a fragment that is not
                // a MiDoctorFragment, or none at all, throws here, the error is logged and back
                // goes on.
                MiDoctorFragment f = ((MiDoctorFragment) this.getSupportFragmentManager().findFragmentById(R.id.mdl_main_container));
                if (!f.isBackEnabled())
                    return;
                hideSoftKeyboard();
            } catch (Exception e) {
                Log.e(TAG, "onBackPressed: ", e.fillInStackTrace());
            }
        }
        super.onBackPressed();
    }

    @Override
    public void navigateToFragment(Fragment fragment) {
        // The custom toolbar view is removed before every navigation, so the new fragment starts
        // with the plain titled toolbar.
        resetToolbar();
        replace(fragment);
        hideSoftKeyboard();
    }

    @Override
    public void navigateToFragment(Fragment fragment, boolean clearStack) {
        resetToolbar();
        replace(fragment, clearStack);
        hideSoftKeyboard();
    }

    @Override
    public void hideSoftKeyboard() {
        // Acts only when some view has focus, since its window token is needed to hide the
        // keyboard.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /*FUNCTIONS TO BELL NOTIFICATION*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mdl_midoctor_menu, menu);

        // The menu is rebuilt on each invalidateOptionsMenu, so the bell and badge pick up the
        // current stateBell and badgeBell every time.
        bellItem = menu.findItem(R.id.mdl_midoctor_bell);
        bellItem.setVisible(stateBell);
        View view = bellItem.getActionView();

        txtBadgeBell = view.findViewById(R.id.mdl_midoctor_badge);
        setupBadge();

        // A custom action view receives the clicks itself, so they are forwarded to
        // onOptionsItemSelected by hand.
        bellItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(bellItem);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setVisibleBell(boolean visible) {
        // The state is kept; onCreateOptionsMenu applies it when the menu is made (the list
        // resumes before the toolbar's first menu exists).
        stateBell = visible;
        if (bellItem != null) {
            invalidateOptionsMenu();
        }

    }

    private void setupBadge() {
        if (txtBadgeBell != null) {
            // Example: 150 unread shows "99", while 0 hides the badge.
            if (badgeBell == 0) {
                if (txtBadgeBell.getVisibility() != View.GONE) {
                    txtBadgeBell.setVisibility(View.GONE);
                }
            } else {
                txtBadgeBell.setText(String.valueOf(Math.min(badgeBell, 99)));
                if (txtBadgeBell.getVisibility() != View.VISIBLE) {
                    txtBadgeBell.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void getBadgeNotification() {
        // Asks Firebase for the unread count; the answer updates badgeBell and rebuilds the menu,
        // which then calls setupBadge.
        firebaseManager.getBadgeNotification(MiDoctor.getInstance().getUserID(), MiDoctor.getInstance().getUserRol(), new OnFirebaseValue<Integer>() {

            @Override
            public void onResponse(Integer response) {
                badgeBell = response;
                invalidateOptionsMenu();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bell hands control to the library callback and closes this activity; the item still
        // goes on to the base class.
        if (item.getItemId() == R.id.mdl_midoctor_bell) {
            MiDoctor.getInstance().bellClick.onBellClick();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /*END FUNCTIONS*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results without a data intent are ignored, whatever the result code.
        if (requestCode == videoCallRequestCode && intent != null) {
            if (resultCode == RESULT_OK) {
                callResultsAnswer(intent);
            } else {
                callResultsNoAnswer(intent);
            }
        }
    }


    /**
     * Users get a rating dialog for the video call, other roles a medical note screen; a missing
     * dateVideoCall falls back to the current time.
     */
    private void callResultsAnswer(Intent intent) {
        if (userRol == Roles.USUARIO) {
            Bundle bundle = intent.getExtras();
            Log.d(TAG, "callResultsAnswer: " + bundle);
            CalificationVW califVW = new CalificationVW();
            califVW.setTypeService(CalificationVW.TypeService.Videocall);
            califVW.setData(intent.getStringExtra("idDoctor"), intent.getStringExtra("idVideoCall"), intent.getLongExtra("dateVideoCall", new Date().getTime()));
            califVW.show(getSupportFragmentManager(), "CalificationVW");
        } else {
            MedicalNoteVW medicalNoteVW = new MedicalNoteVW();
            // The service type passed is one more than Videocall's ordinal.
            medicalNoteVW.setTypeService(CalificationVW.TypeService.Videocall.ordinal() + 1);
            medicalNoteVW.setUserid(intent.getStringExtra("idPatient"));
            medicalNoteVW.setServiceID(intent.getStringExtra("idVideoCall"));
            medicalNoteVW.setPatientName(intent.getStringExtra("userRemoteName"));
            if (intent.getBooleanExtra("isConvenio", false)) {
                medicalNoteVW.setIdBA(intent.getStringExtra("idAgreement"));
                medicalNoteVW.setCategoryID(intent.getStringExtra("idCategory"));
            }
            // For a family call the note's user id becomes idFamily and idPatient moves to
            // setIdFamily, swapping the two.
            if (intent.getBooleanExtra("isFamily", false)) {
                medicalNoteVW.setUserid(intent.getStringExtra("idFamily"));
                medicalNoteVW.setIdFamily(intent.getStringExtra("idPatient"));
            }
            navigateToFragment(medicalNoteVW);
        }
    }

    private void callResultsNoAnswer(Intent intent) {
        // Only users whose result carries a video call id get doctor suggestions; the result
        // extras become the fragment's arguments.
        if (userRol == Roles.USUARIO && intent.getStringExtra("idVideoCall") != null) {
            SuggesteDoctorVW suggesteDoctorVW = new SuggesteDoctorVW();
            suggesteDoctorVW.setArguments(intent.getExtras());
            navigateToFragment(suggesteDoctorVW);
        }
    }


    /**
     * Inflates the layout into the toolbar and returns it; asking for the same layout again
     * returns the view already there. A switch hides the title and sets the back-arrow icon.
     */
    @Override
    public View switchToolbar(int toolbarLayout) {
        if (currentToolbarLayout == toolbarLayout) {
            // toolbarViewID marks the single custom view the toolbar may hold at a time.
            return toolbar.findViewById(toolbarViewID);
        }
        View oldToolbarView = toolbar.findViewById(toolbarViewID);

        if (oldToolbarView != null) {
            toolbar.removeView(oldToolbarView);
        }

        currentToolbarLayout = toolbarLayout;
        View customToolbarView = getLayoutInflater().inflate(toolbarLayout, null);
        customToolbarView.setId(toolbarViewID);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable backIcon = context.getResources().getDrawable(R.drawable.mdl_ic_arrow_back);

        getSupportActionBar().setHomeAsUpIndicator(backIcon);

        toolbar.addView(customToolbarView);

        return customToolbarView;
    }

    @Override
    public void resetToolbar() {
        View oldToolbarView = toolbar.findViewById(toolbarViewID);
        if (oldToolbarView != null) {
            toolbar.removeView(oldToolbarView);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        currentToolbarLayout = -1;
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        // Only changes the support action bar; the toolbar field keeps the first toolbar, so
        // switchToolbar and resetToolbar still work on that one.
        setSupportActionBar(toolbar);
    }

    public Patient getSelectedPatient() {
        return selectedPatient;
    }

    /**
     * Also marks a patient as chosen, so onSaveInstanceState keeps its id.
     */
    public void setSelectedPatient(Patient selectedPatient) {
        this.selectedPatient = selectedPatient;
        this.isSelectedPatient = true;
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
