/*
 * Screen for writing and sending a medical note for a patient. The opener passes the ids and the
 * patient name through the setters before the screen is shown, and onCreateView fills the patient
 * label from them. The ids, but not the name, are kept across recreation through the
 * instance-state bundle. The CIE10 button opens Cie10VW with this fragment as its target, and the
 * picked codes come back through onModelsSelected. The save button checks the required fields and
 * sends everything with Volleymanager.sendMedicalNote; once the user dismisses the success dialog,
 * the screen is left.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MedicalNoteVW extends MiDoctorFragment implements OnSelectableModelListener {

    private static final String tag = MedicalNoteVW.class.getSimpleName();
    private static final String USERID ="USERID";
    private static final String SERVICEID ="SERVICEID";
    private static final String TYPESERVICE ="TYPESERVICE";
    private static final String IDFAMILY ="IDFAMILY";
    private static final String BA ="BA";
    private static final String CATEGORY ="CATEGORY";


    String userID;
    Integer typeService;
    String serviceID;
    /**
     * Both start empty, so they are sent as empty strings unless a setter or restored state
     * changes them.
     */
    String idFamily = "";
    String idBA = "";
    String categoryID;
    /**
     * Holds the codes last returned by Cie10VW; saving is refused while this list is empty.
     */
    List<SelectableModel> cie10List = new ArrayList<>();

    TextView lblPatientName;
    EditText txtNotes;
    EditText txtPrivateNotes;
    EditText txtDiagnostic;
    Button btnSave;
    Button btnCie10;
    ImageView imgBtnCie10;
    Volleymanager volleymanager;
    String patientName = "";

    public void setUserid(String userid) {
        this.userID = userid;
    }

    public void setTypeService(Integer typeService) {
        this.typeService = typeService;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public void setIdFamily(String idFamily) {
        this.idFamily = idFamily;
    }

    public void setIdBA(String idBA) {
        this.idBA = idBA;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mdl_chat_medicalnote_vw, container,false);

        mListener.setToolbarTitle(getString(R.string.mdl_title_medicalnote));

        lblPatientName = (TextView) view.findViewById(R.id.mdl_chat_medicalnote_lbl_name);
        txtNotes = (EditText) view.findViewById(R.id.mdl_chat_medicalnote_txt_notes);
        txtPrivateNotes = (EditText) view.findViewById(R.id.mdl_chat_medicalnote_txt_private_notes);
        txtDiagnostic = (EditText) view.findViewById(R.id.mdl_chat_medicalnote_txt_diagnostic);
        btnSave = (Button) view.findViewById(R.id.mdl_chat_medicalnote_btn_save);
        btnCie10 = (Button) view.findViewById(R.id.mdl_chat_medicalnote_btn_cie10);
        imgBtnCie10 = (ImageView) view.findViewById(R.id.mdl_chat_medicalnote_img_btn_cie10);

        btnSave.setOnClickListener(btnSaveListener);
        btnCie10.setOnClickListener(btnCieListener);

        // patientName must be set before the view is created, because it is read only here.
        lblPatientName.setText(String.format("%s %s",getText(R.string.mdl_medicalnote_patient),patientName));
        volleymanager = new Volleymanager(getContext(),null);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Keys missing from the bundle give null for the strings and 0 for typeService.
        if (savedInstanceState == null) return;

        userID = savedInstanceState.getString(USERID);
        typeService = savedInstanceState.getInt(TYPESERVICE);
        serviceID = savedInstanceState.getString(SERVICEID);
        idFamily = savedInstanceState.getString(IDFAMILY);
        idBA = savedInstanceState.getString(BA);
        categoryID = savedInstanceState.getString(CATEGORY);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(USERID,userID);
        outState.putString(SERVICEID,serviceID);
        outState.putString(IDFAMILY,idFamily);
        outState.putString(BA,idBA);
        outState.putString(CATEGORY,categoryID);
        // putInt unboxes typeService, so it must have been set before state is saved.
        outState.putInt(TYPESERVICE,typeService);
    }

    @Override
    public void onModelsSelected(List<SelectableModel> modelsSelected) {
        // An empty result keeps the empty list but leaves the button text as it was.
        this.cie10List = modelsSelected;
        if (cie10List.isEmpty()) return;

        String cieTextBtn = "";

        // Example: codes A, B, C, D, E give "A, B, C, D..." because the loop stops at the fifth
        // code without adding it. Exactly four codes give "A, B, C, D", and one code gives just
        // "A".
        if (cie10List.size() == 1){
            cieTextBtn = cie10List.get(0).getCode();
        }else {
            int counter = 0;
            for (SelectableModel model:cie10List) {
                if (counter==0)
                    cieTextBtn = model.getCode();
                else if (counter==4){
                    cieTextBtn = String.format("%s...",cieTextBtn);
                    break;
                } else {
                    cieTextBtn =String.format("%s, %s",cieTextBtn,model.getCode());
                }
                counter++;
            }
        }

        btnCie10.setText(cieTextBtn);
    }

    View.OnClickListener btnSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays disabled while a send is pending. Each validation failure and a
            // network error enable it again, while success leaves it disabled until the screen is
            // left.
            btnSave.setEnabled(false);

            // Both note fields are required; the diagnostic field may be empty.
            if (txtPrivateNotes.getText().length() == 0 || txtNotes.getText().length() == 0) {
                btnSave.setEnabled(true);
                showAlert(getResources().getString(R.string.mdl_medicalnote_mandatory_fields),null,null);
                return;
            }

            // At least one CIE10 code must have been picked.
            if (cie10List.isEmpty()){
                btnSave.setEnabled(true);
                showAlert(getResources().getString(R.string.mdl_medicalnote_mandatory_cie),null,null);
                return;
            }

            // typeService.toString() needs typeService to be set; the other ids are passed as they
            // stand.
            volleymanager.sendMedicalNote(true,
                    "publico",cie10List,userID,
                    txtDiagnostic.getText().toString(),txtPrivateNotes.getText().toString(),
                    txtNotes.getText().toString(),typeService.toString(),
                    serviceID,idFamily,idBA,categoryID,new OnVolleyResponse() {
                        @Override
                        public void onResponse(JSONObject object) {
                            // The screen is left only after the user dismisses the success dialog.
                            showAlert(getString(R.string.mdl_medicalnote_succes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mListener.goBack();
                                }
                            },null);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            btnSave.setEnabled(true);
                            showAlert(getString(R.string.mdl_medicalnote_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },null);
                        }
                    });
        }
    };

    View.OnClickListener btnCieListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cie10VW casts its target to OnSelectableModelListener in onAttach and reports the
            // picks to it in onDetach, so the target must be set before navigating.
            Cie10VW cie10VW = new Cie10VW();
            cie10VW.setTargetFragment(MedicalNoteVW.this,101);
            mListener.navigateToFragment(cie10VW);
        }
    };
}
