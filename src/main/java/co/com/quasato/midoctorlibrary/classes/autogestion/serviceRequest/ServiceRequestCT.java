/*
 * Contract between the service-request screen and its presenter. The presenter drives the loading,
 * error, save and display callbacks on View, and View calls Presenter to fetch the email, check
 * storage permission, send, download and finish.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest;

import java.io.File;

public interface ServiceRequestCT {
    interface View {
        void showError(int titleId, int messageId);

        void navigateToIonic();

        void showLoading();

        void hideLoading();

        void openSaveOption(String fileName, File pdfFile);

        void showPdf(File pdfFile);

        void setEmailUser(String mail);
    }

    interface Presenter {

        boolean requestStoragePermission();

        void getEmailToSend();

        String getModelPdf();

        void send(String namePdf, String mail, String certificate);
        void download (String namePdf, String certificate);

        void finishAttention();
    }
}
