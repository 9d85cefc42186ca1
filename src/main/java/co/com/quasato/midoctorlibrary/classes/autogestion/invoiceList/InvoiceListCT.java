/*
 * Pairs a view contract for loading, error dialogs and PDF navigation with a presenter that
 * requests an invoice PDF.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList;

public interface InvoiceListCT {

    interface View{
        void showLoading();

        void hideLoading();

        void showError(int title, int message);

        void navigateToServiceRequest(String pdfName);
    }

    interface Presenter{
        void getPdf(String numCOntract, Long numInvoice, String numDocument);
    }
}
