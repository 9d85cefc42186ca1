/*
 * Fragment screen for a service-request certificate that lets the user download it, email it, or
 * finish. It reads the PDF name and certificate from its arguments, builds the presenter and
 * starts the email lookup before wiring the three buttons. Download waits on storage permission
 * and resumes from onPermissionsGranted. The presenter then calls either showPdf with a written
 * file or openSaveOption; in the second case, onActivityResult writes the presenter's base64 into
 * the chosen document and opens it. The email path moves between a confirm dialog and a change
 * dialog until the user sends or cancels.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ServiceRequestVW extends MiDoctorFragment implements ServiceRequestCT.View, EasyPermissions.PermissionCallbacks {
    private static final String TAG = ServiceRequestVW.class.getSimpleName();
    /**
     * Root of the inflated layout, returned from onCreateView.
     */
    View view;

    private ServiceRequestCT.Presenter presenter;
    /**
     * Both come from the fragment arguments and are passed unchanged to every download and send.
     */
    private String namePdf, certification;
    /**
     * Stays null until the email lookup calls setEmailUser. Send uses whatever value is stored
     * here at the moment it is tapped.
     */
    private String mail;
    private ProgressBar progressBar;
    private View backgroundProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_autogestion_service_request, container, false);

        Toolbar toolbar = view.findViewById(R.id.container_new_toolbar);
        TextView textViewToolbarTitle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack = toolbar.findViewById(R.id.image_button_back);

        textViewToolbarTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_service_request_toolbar));

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goBack();
            }
        });

        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_taxt_certificate_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_taxt_certificate_progress_bar);

        LinearLayout buttonDownloadPdf = view.findViewById(R.id.button_download_pdf);
        LinearLayout buttonSendMail = view.findViewById(R.id.button_send_email);
        LinearLayout buttonFinishAttention = view.findViewById(R.id.button_finish_attention);
        // The presenter gets this fragment as its view; requestStoragePermission casts it back to
        // Fragment.
        presenter = new ServiceRequestPT(this, getContext(), (AppCompatActivity) getActivity());

        // getArguments must be non-null and carry the keys "namePdf" and "certiticate", spelled
        // exactly as the caller puts them.
        Bundle bundle = getArguments();
        namePdf = bundle.getString("namePdf");
        certification = bundle.getString("certiticate");

        presenter.getEmailToSend();
        buttonDownloadPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, the presenter starts the request and returns false;
                // the download then resumes from onPermissionsGranted.
                if (!presenter.requestStoragePermission())
                    return;

                presenter.download(namePdf, certification);
            }
        });

        buttonSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(mail);
            }
        });

        buttonFinishAttention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.finishAttention();
            }
        });

        return view;
    }

    @Override
    public void navigateToIonic() {
        mListener.finishActivity();
    }

    /**
     * Send uses the address passed in, not the field, so an address typed in confirmMail is sent
     * without changing mail.
     */
    public void showDialog(final String mail) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage("Confirmar correo?");
        dialog.setMessage("Por favor confirme su correo electrónico " + mail);
        dialog.setTitle("Verifique su correo");
        dialog.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                presenter.send(namePdf,mail,certification);
            }
        });
        // Change opens confirmMail, which reopens this dialog with a valid new address, so each
        // new address is confirmed again.
        dialog.setNegativeButton("Cambiar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmMail();
            }
        });
        dialog.show();
    }

    /**
     * Invalid input only shows a toast and the dialog still closes, so the user must tap send
     * again to retry.
     */
    public void confirmMail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Escriba el nuevo correo");
        final EditText mEditText = new EditText(getContext());
        mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        builder.setView(mEditText);
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String email = mEditText.getText().toString();
                if (!validarEmail(email)) {
                    Toast.makeText(getContext(), "Ingrese un correro valido ", Toast.LENGTH_LONG).show();
                } else
                    showDialog(email);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        builder.show();

    }

    private boolean validarEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    @Override
    public void setEmailUser(String mail) {
        this.mail = mail;
    }

    /**
     * Forwarding the result to EasyPermissions is what makes it call onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        presenter.download(namePdf, certification);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        Log.d(TAG, "onPermissionsDenied: ");
        // Only a permanent denial leads to the settings dialog; after an ordinary denial the
        // button can ask again. That dialog's request code, 100, is not handled by
        // onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setRationale(getString(R.string.rationale_ask_again))
                    .setPositiveButton("ACEPTAR")
                    .setNegativeButton("CANCELAR")
                    .setRequestCode(100)
                    .build()
                    .show();
        }
    }

    /**
     * The host must be an AppCompatActivity with a non-null support action bar, because the action
     * bar is hidden on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }


    @Override
    public void showLoading() {
        // The dimmed background and the spinner are toggled together; hideLoading uses GONE so
        // they take no layout space.
        backgroundProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void openSaveOption(String fileName, File pdfFile) {
        // Asks the user where to save through ACTION_CREATE_DOCUMENT and suggests fileName plus
        // .pdf, so "abc" gives abc.pdf; nothing is written yet. The FileProvider authority is the
        // package name plus ".provider" and must match the manifest declaration. The result
        // arrives in onActivityResult with code 123.
        Context context = requireContext();
        String providerName = requireActivity().getApplicationContext().getPackageName() + ".provider";
        Uri uri = FileProvider.getUriForFile(context, providerName, pdfFile);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, fileName + ".pdf");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, 123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        // Only the save-document result with RESULT_OK is handled; a cancelled picker or any other
        // request code does nothing.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();

                // reconvertir documento de b64
                String modelPdf = presenter.getModelPdf();
                // getModelPdf needs a completed download. That holds here because openSaveOption
                // is only called from baseToPdf after modelPdf is set.
                byte[] pdfAsBytes = Base64.decode(modelPdf, Base64.DEFAULT);
                writeContentByteToPdf(uri, pdfAsBytes);

                // dar el mensaje
                Toast.makeText(requireContext(), getString(R.string.download_info_pdf_message),
                        Toast.LENGTH_LONG).show();

                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the viewer open a content URI it does not own.
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setDataAndType(uri, "application/pdf");

                try {
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ERROR_OPEN_PDF", e.getMessage());
                    showAlertDialog(getString(R.string.no_app_to_open_pdf_message));
                }
            }

        }
    }

    /**
     * Opens the picked URI in write mode. try-with-resources closes the descriptor even if the
     * write throws, and errors are only printed.
     */
    private void writeContentByteToPdf(Uri uri, byte[] byteToWrite) {
        try (ParcelFileDescriptor pfd = requireContext().getContentResolver().
                openFileDescriptor(uri, "w")) {
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());

            fileOutputStream.write(byteToWrite);

            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPdf(File pdfFile) {
        Toast.makeText(requireContext(), getString(R.string.download_info_pdf_message),
                Toast.LENGTH_LONG).show();
        // Uses the same package-plus-".provider" authority as openSaveOption, turning the
        // Downloads file into a content URI another app can read.
        String providerName = requireActivity().getApplicationContext().getPackageName() + ".provider";
        Uri apkURI = FileProvider.getUriForFile(
                requireContext(),
                providerName,
                pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setDataAndType(apkURI, "application/pdf");

        // If no installed app handles PDFs, a dialog explains this instead of the app crashing,
        // and the written file stays in place.
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("ERROR_OPEN_PDF", e.getMessage());
            showAlertDialog(getString(R.string.no_app_to_open_pdf_message));

        }
    }

    /**
     * Plain message dialog with one OK button that only dismisses it.
     */
    public void showAlertDialog(String message) {
        new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void showError(int title, int message) {
        // Returns early when the fragment is detached, because the dialog and getString both need
        // a context.
        if (getContext() == null) {
            return;
        }
        hideLoading();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(title));
        builder.setMessage(getString(message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Closing the dialog, by OK or by back, triggers dismiss, which leaves the screen through
        // goBack.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.goBack();
            }
        });
        builder.show();
    }


}
