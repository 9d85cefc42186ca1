/*
 * Loads the user's policy contracts and turns a chosen contract into a document request screen.
 * start reads the document number through FirebaseManager, and once it arrives startVolley asks
 * VolleyManager for the contracts, decrypts and decodes the reply, parses it into Contract objects
 * and hands them to the view with a placeholder first. When the user picks one, getNameContract
 * asks for a PDF name using the same document number, and continueDoctor opens ServiceRequestVW
 * with it. numDocument is shared state set only by the Firebase callback, so both requests depend
 * on start having delivered it first.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe;

import android.content.Context;
import android.os.Bundle;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeaceSafePT implements PeaceSafeCT.Presenter {

    private Context mContext;
    private FirebaseManager firebaseManager;
    private VolleyManager volleyManager;
    /**
     * Null until the Firebase callback in start delivers it; both network requests send this
     * value.
     */
    String numDocument;
    private PeaceSafeCT.View view;

    PeaceSafePT(PeaceSafeCT.View view, Context context){
        this.view = view;
        this.mContext = context;
        firebaseManager = new FirebaseManager();
        volleyManager = new VolleyManager(mContext);
    }

    public void start() {
        this.firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                /** response from firebase **/
                numDocument = response;
                // Called from inside the callback so the contract request never runs before
                // numDocument is set.
                startVolley();
            }
        });
    }

    public void startVolley(){
        volleyManager.getContracts(numDocument, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response != null){
                    // Missing fields become empty strings through getString, so decryption
                    // receives "" rather than null.
                    String data = getString(response, "data");
                    String tag = getString(response, "tag");
                    String message = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);

                    // A decrypted result of exactly "error" is treated as a failure and shown as a
                    // general error.
                    if(message.equals("error")) {
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    } else {
                        try {
                            JSONArray jsonArray;
                            // The decrypted text is decoded to bytes, and those bytes read as a
                            // string must form a JSON array; otherwise the JSONException leads to
                            // the general error.
                            message = new  String(Crypto.decodeStringToByte(message));
                            jsonArray =new JSONArray(message);
                            ArrayList<Contract> array = getmodelsDoctor(jsonArray);
                            if(!array.isEmpty()) {
                                // Position 0 is reserved for a placeholder so the view can keep
                                // the request button disabled until a real contract is chosen; the
                                // check avoids adding it twice if the reply already starts with
                                // that text.
                                if(!array.get(0).getPolicyContract().equals("Selecciona un contrato")) {
                                    Contract contract = new Contract();
                                    contract.setPolicyContract("Selecciona un contrato");
                                    contract.setRmtCont(0L);
                                    contract.setCreationDate(null);
                                    array.add(0, contract);
                                }
                                view.showSpinner(array);
                            }else{
                                view.showError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                        }
                    }


                } else {
                    // A null response shows the try-again message rather than the general error.
                    view.showError(R.string.mdl_general_error_title, R.string.error_try_again);
                }
            }
        });
    }

    public void getNameContract(String nameContract){
        // nameContract is the selected contract's text; a null PDF name shows a general error,
        // otherwise navigation continues.
        volleyManager.getNamePdf(numDocument, nameContract, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String namePdf) {
                if(namePdf != null){
                    continueDoctor(namePdf);
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }

    /**
     * Returns the key's value as a string, or "" when the key is absent or reading it throws, so
     * callers never get null from here.
     */
    private String getString(JSONObject jsonObject, String key){
        if (jsonObject.has(key)) {
            try { return jsonObject.getString(key); } catch (JSONException e) { }
        }
        return "";
    }

    /**
     * Builds one Contract per array entry from CONTRATO_POLIZA and FECHA_CREACION, parsing the
     * date with the pattern yyyy-MM-dd'T'HH:mm:ss; an entry that is not a JSON object is skipped,
     * so the result can be shorter than the input. The numeric value is left unset.
     */
    public ArrayList<Contract> getmodelsDoctor(JSONArray response){
        ArrayList<Contract> doctorModelArrayList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                Contract doctorModel = new Contract();
                JSONObject jsonObject = response.getJSONObject(i);
                doctorModel.setPolicyContract(getString(jsonObject,"CONTRATO_POLIZA"));
                doctorModel.setCreationDate(DataTools.stringToDate(getString(jsonObject,"FECHA_CREACION"),"yyyy-MM-dd'T'HH:mm:ss"));
                doctorModelArrayList.add(doctorModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return doctorModelArrayList;
    }

    /**
     * Packs the PDF name and the "PeaceSafe" certificate label into arguments for ServiceRequestVW
     * and asks the view to navigate there.
     */
    public void continueDoctor(String namePdf){

        Bundle  args = new Bundle();
        args.putString("namePdf", namePdf);
        args.putString("certiticate",  "PeaceSafe");

        ServiceRequestVW serviceRequestVW = new ServiceRequestVW();
        serviceRequestVW.setArguments(args);
        view.navigateTo(serviceRequestVW);
    }

}
