package co.com.quasato.midoctorlibrary.classes.autogestion.checkInvoice;

import android.support.annotation.StringRes;

import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.InvoiceModel;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;

import java.util.ArrayList;

/**
 * Contract for the invoice query screen: the presenter loads the contracts first, then fetches
 * invoices on request.
 */
public interface CheckInvoiceCT {

    interface View {

        /**
         * Mostrar mensaje de espera.
         */
        void showLoading();

        /**
         * Ocultar mensaje de espera.
         */
        void hideLoading();

        /**
         * Mostrar error en un AlertDialog.
         * @param title (@StringResource): ID Del recurso del string para el título.
         * @param message (@StringResource): ID Del recurso del string para el mensaje.
         */
        void showError(@StringRes int title, @StringRes int message);

        /**
         * Devuelve todos los contratos del paciente y mostrarlos en un spinner en la view
         * @param contractModels (ArrayList<Contract>): Lista de los contratos.
         */
        void setContracts(ArrayList<Contract> contractModels);

        /**
         * Navegar a la vista de la lista de facturas
         * @param numDocument (String): Número del documento del paciente
         * @param dataInvoiceList (ArrayList<InvoiceModel>): Lista de facturas del paciente logueado
         */
        void navigateToInvoiceList(String numDocument, ArrayList<InvoiceModel> dataInvoiceList);
    }

    /**
     * init must finish loading the document number before getLastInvoice is called, because the
     * invoice request reuses it.
     */
    interface Presenter {
        /**
         * Inicializar componentes
         */
        void init();

        /**
         * Obtener última factura del paciente
         * @param lastInvoice (Long): Número de la última factura del paciente, para que la API tenga la referencia.
         */
        void  getLastInvoice(Long lastInvoice);
    }
}
