package co.com.quasato.midoctorlibrary.classes.autogestion.checkInvoice;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionFirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionVolleyManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.InvoiceModel;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.JsonTools;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the patient's document number, then the contracts, and finally the invoices for the chosen
 * reference.
 */
public class CheckInvoicePT implements CheckInvoiceCT.Presenter {

    //region Declaracion de variables y propiedades

    /**
     * Definir propiedades
     */
    private CheckInvoiceCT.View view;
    private Context mContext;
    private AutogestionFirebaseManager firebaseManager;
    private AutogestionVolleyManager volleyManager;
    /**
     * Set only in init's callback; stays null until the document number has been read.
     */
    private String numDocument;

    /**
     * Constructor de la clase. (Delegados funcionales)
     *
     * @param view    (CheckInvoiceCT.View): View que hace referencia a esta clase en particular.
     * @param context (Context): Contexto de la aplicación necesario para crear solicitudes (request) de volley
     */
    public CheckInvoicePT(CheckInvoiceCT.View view, Context context) {
        //Pedir el control de la vista
        this.view = view;
        this.mContext = context;
        firebaseManager = new AutogestionFirebaseManager();
        volleyManager = new AutogestionVolleyManager(mContext);
    }

    //endregion

    //region CheckInvoiceCT.Presenter Delegados funcionales
    @Override
    public void init() {
        // Contracts are requested only after the document number resolves, because they are keyed
        // by it.
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null){
                    numDocument = response;
                    Log.d("TEST_DATA_SPINNER", "document: "+response);
                    getContracts(response);
                }else{
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }

            }
        });
    }

    /**
     * If init has not finished, numDocument is still null and is sent as is.
     */
    @Override
    public void getLastInvoice(Long number) {
        //Lista de las facturas
        volleyManager.getInvoiceList(numDocument, number, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    ArrayList<InvoiceModel> dataInvoiceList = new ArrayList<>();
                    try {
                        //Convertir a JSONArray
                        JSONObject objectUltimaFactura = response.getJSONObject("UltimasFacturas");
                        Log.d("TEST_DATA_INVOICE", "lastInvoice: "+objectUltimaFactura.toString());
                        JSONArray arrayFacturas = objectUltimaFactura.getJSONArray("facturas");
                        Log.d("TEST_DATA_INVOICE", "dataInvoiceList: "+arrayFacturas.toString());
                        // An empty invoice list is shown as an error and never navigates with an
                        // empty list.
                        if(arrayFacturas.length() == 0){
                            //No se encontraron facturas
                            Log.d("TEST_DATA_INVOICE", "dataInvoiceList: No hay facturas");
                            view.showError(R.string.mdl_general_error_title, R.string.mdl_autogestion_invoice_no_facture);
                            return;
                        }
                        //Recorrer las facturas
                        for (int index = 0; index < arrayFacturas.length(); index++){
                            Log.d("TEST_DATA_INVOICE", "dataInvoiceList: "+arrayFacturas.toString());
                            JSONObject invoice = arrayFacturas.getJSONObject(index);
                            //Agregar al arreglo
                            dataInvoiceList.add(new InvoiceModel(invoice.getLong("NUMERO_FACTURA"), invoice.getString("NOMBRE_DEL_TERCERO"),
                                    invoice.getString("VALOR_TOTAL"), convertStringToDate(invoice.getString("FECHA_FACTURA")), invoice.getString("ESTADO")));
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        //Hubo un error en JSONArray
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_autogestion_invoice_no_facture);
                        return;
                    }
                    Log.d("TEST_DATA_INVOICE", "dataInvoiceList: "+dataInvoiceList);
                    view.navigateToInvoiceList(numDocument, dataInvoiceList);
                }else{
                    //Error desconocido
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_autogestion_invoice_no_facture);
                }

            }
        });
    }
    //endregion

    private Date convertStringToDate(String stringDate){
        try {
            // The format has no zone, so the date is read in the device's default time zone; for
            // example "2020-01-31T10:00:00" is taken as local time.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(stringDate);
        } catch (Exception e) {
            return null;
        }
    }

    private void getContracts(String document){
        volleyManager.getContracts(document, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Validar si hubo respuesta exitosa
                if (response != null){
                    Log.d("TEST_DATA_SPINNER", "Response: "+response);
                    //Extraer la información del JSONObject
                    String data = JsonTools.getString(response, "data");
                    String tag = JsonTools.getString(response, "tag");

                    //Desencriptar la data
                    String dataDecrypt = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);
                    // A failed decryption returns quietly and shows no error, so the spinner stays
                    // empty.
                    if (dataDecrypt.equals("error")) {
                        //Error al desencriptar
                        return;
                    }

                    try {
                        //Gestión de convertir en JSONArray
                        String decodeData = new String(Crypto.decodeStringToByte(dataDecrypt));
                        JSONArray array = new JSONArray(decodeData);

                        //Guardar los contratos para usarlos desde la pantalla, para mostrar la lista de contratos en el spinner.
                        ArrayList<Contract> contractModels = getListContract(array);
                        Log.d("TEST_DATA_SPINNER", "list contracts: "+contractModels);

                        if (contractModels.isEmpty()){
                            //Mostrar al usuario que no tiene contratos asociados.
                            view.showError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                            return;
                        }

                        //Verificar si ya  hay un select en el contract list
                        if (!contractModels.get(0).getPolicyContract().equals("Selecciona un contrato")){
                            //No esta el select
                            Contract contractSpinner = new Contract();
                            contractSpinner.setPolicyContract("Selecciona un contrato");
                            contractSpinner.setRmtCont(0L);
                            contractSpinner.setCreationDate(null);
                            // This runs only when the list is not empty, so get(0) above always
                            // has an element.
                            contractModels.add(0, contractSpinner);
                        }
                        view.setContracts(contractModels);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //Mostrar error por JSONArray
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    }
                }else {
                    //Error en el servidor o No existen contratos
                    view.showError(R.string.mdl_general_error_title, R.string.error_try_again);
                }

            }
        });
    }

    //Obtener lista de contratos
    /**
     * Obtener la lista de contratos del JSONArray en la lista
     * @param array (JSONArray): JSON con los contratos
     * @return ArrayList<Contract>: Lista de contratos en arreglo.
     */
    private ArrayList<Contract> getListContract(JSONArray array){
        //Modelos contratos
        ArrayList<Contract> contracts = new ArrayList<>();
        // A contract that fails to parse is still added with whatever fields were set, and an
        // error is shown once for each bad entry.
        for (int i = 0; i < array.length(); i++){
            Contract contract = new Contract();
            try {
                JSONObject dataContract = array.getJSONObject(i);
                contract.setPolicyContract(JsonTools.getString(dataContract, "CONTRATO_POLIZA"));
                contract.setCreationDate(DataTools.stringToDate(JsonTools.getString(dataContract, "FECHA_CREACION"), "yyyy-MM-dd'T'HH:mm:ss"));
                // A missing or non-numeric RMT_CONT throws NumberFormatException, which this catch
                // handles like a JSON error.
                contract.setRmtCont(Long.parseLong(JsonTools.getString(dataContract, "RMT_CONT")));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
            }
            contracts.add(contract);
        }
        return contracts;
    }
}
