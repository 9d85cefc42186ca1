/*
 * Presenter that downloads a certificate PDF as base64 through VolleyManager, keeps it in modelPdf
 * and hands it to the view. It also asks the backend to email the PDF and fetches the user's email
 * through FirebaseManager. download must succeed before getModelPdf is called, because modelPdf is
 * only created in download's success callback. On API 28 and lower, baseToPdf writes the decoded
 * bytes to the public Downloads folder and asks the view to show them. On newer versions, the view
 * picks a save location and later reads the base64 back through getModelPdf.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.model.ModelPdf;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ServiceRequestPT implements ServiceRequestCT.Presenter {

    private ModelPdf modelPdf;
    private ServiceRequestCT.View view;
    private VolleyManager volleyManager;
    private FirebaseManager firebaseManager;
    private Context mContext;
    /**
     * Base name of the saved file, set by download before the request so baseToPdf can turn a
     * certificate "abc" into abc.pdf.
     */
    private String certificate;
    private String certificateSend;
    private final AppCompatActivity myActivity;

    ServiceRequestPT(ServiceRequestCT.View view, Context context, AppCompatActivity myActivity) {
        this.view = view;
        this.mContext = context;
        this.myActivity = myActivity;
        this.firebaseManager = new FirebaseManager();
        this.volleyManager = new VolleyManager(mContext);
    }


    @Override
    public void download(final String namePdf, final String certificate) {
        view.showLoading();
        this.certificate = certificate;
        volleyManager.downloadPdf(namePdf, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response shows the error dialog, which also hides loading. A missing
                // "file" key yields an empty string and still goes through baseToPdf.
                if (response != null){
                    modelPdf = new ModelPdf();
                    modelPdf.setFile(getString(response, "file"));
                    // baseToPdf runs before hideLoading so the overlay stays up while the file is
                    // written or the save dialog opens.
                    baseToPdf();
                    view.hideLoading();
                }else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }

    @Override
    public String getModelPdf() {
        return modelPdf.file;
    }

    @Override
    public void send(String namePdf, String mail, String certificateSend) {
        view.showLoading();
        this.certificateSend = certificateSend;
        volleyManager.senddPdf(namePdf, mail, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both outcomes hide the loading overlay; only the toast text tells success from
                // failure.
                if (response != null){
                    Toast.makeText(mContext, mContext.getString(R.string.send_info_pdf_message), Toast.LENGTH_LONG).show();
                    view.hideLoading();
                }else {
                    Toast.makeText(mContext, mContext.getString(R.string.send_info_fail_pdf_message), Toast.LENGTH_LONG).show();
                    view.hideLoading();
                }
            }
        });
    }



    /**
     * Returns "" when the key is absent or getString throws, so a missing or unreadable field
     * becomes an empty string.
     */
    private String getString(JSONObject jsonObject, String node) {
        if (jsonObject.has(node)) {
            try {
                return jsonObject.getString(node);
            } catch (JSONException ignored) {
            }
        }
        return "";
    }



    public void baseToPdf() {
        String dato = modelPdf.file;

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, certificate + ".pdf");
        dir.mkdirs();
        byte[] pdfAsBytes = Base64.decode(dato, Base64.DEFAULT);
        // Above API 28 the bytes are not written here; the view asks the user where to save and
        // decodes the base64 again itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            view.openSaveOption(certificate, file);
        } else {
            FileOutputStream os;
            try {
                // Append is false, so an existing file with the same name is overwritten.
                os = new FileOutputStream(file, false);
                os.write(pdfAsBytes);
                os.flush();
                os.close();
                view.showPdf(file);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void finishAttention() {
        view.navigateToIonic();
    }

    @Override
    public void getEmailToSend() {
        firebaseManager.getEmailUser(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TEST_SERVICE", "Email: " + response);
                view.setEmailUser(response);
            }
        });
    }

    @Override
    public boolean requestStoragePermission() {
        int REQUEST_STORAGE = 125;
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            return true;
        } else {
            // View must be a Fragment here. The result comes back through the view's
            // EasyPermissions callbacks, and returning false tells the caller to stop until then.
            EasyPermissions.requestPermissions((Fragment) view, mContext.getString(R.string.mdl_permission_request_storage), REQUEST_STORAGE, perms);
            return false;
        }
    }
}
