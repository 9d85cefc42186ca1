/*
 * Drives the self-service screens end to end against the stub backend. open starts the backend,
 * logs Ana in and shows the menu. Each test then taps views by id, picks spinner or list rows, and
 * waits with until, which polls the screen's texts while the host idles. Every document request
 * ends on the PDF screen, and the report name is read from that fragment's arguments. The tests
 * also read the backend's live data (sentMails) and change it (contracts, invoices) to reach the
 * message cases.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Self-service (launchAutoGestion): the certificates, the invoices and the PDF screen, and their checks. */
@RunWith(RobolectricTestRunner.class)
public class AutoGestionTest {
    /** The README start's data: Ana (document 52123456) holds contracts 88031 (her and her daughter Sofía) and 88542. */
    static JSONObject data() throws Exception {
        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the folder that holds stubs/backend. Each call parses a new object, so a test
        // can change its copy without affecting the others.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/sample.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Backend.start must come before the AppHost is built. The login answer is the string "true",
     * not a boolean.
     */
    static AppHost open(JSONObject data) throws Exception {
        Backend.start(data);
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());
        menu(host);
        return host;
    }

    /** The page opens self-service: the menu with its eight entries. */
    static void menu(AppHost host) throws Exception {
        host.call("MiDoctorPLG", "launchAutoGestion", new JSONArray(), 5000);
        until(host, () -> host.texts().contains("Certificado de retención en la fuente") && host.texts().contains("Estado de cuenta"));
    }

    /**
     * The condition is checked before the first idle, so a condition that already holds returns at
     * once. Otherwise it sleeps 20 ms and idles the host until 20 s of wall time have passed, then
     * fails with the texts on screen.
     */
    static void until(AppHost host, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + host.texts());
            Thread.sleep(20);
            host.idle();
        }
    }

    static void untilText(AppHost host, String text) throws Exception {
        until(host, () -> host.texts().contains(text));
    }

    /** Waits for the PDF screen and gives the name of the report it was opened with. */
    static String pdfScreen(AppHost host) throws Exception {
        untilText(host, "Tu documento está listo.");
        // Only a visible ServiceRequestVW counts. A hidden one left in the fragment manager is
        // skipped, and if no visible one is found the method throws.
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ServiceRequestVW && f.isVisible()) return f.getArguments().getString("namePdf");
        }
        throw new AssertionError("no PDF screen");
    }

    /**
     * Resolves a string resource, so the assertions follow the app's own texts.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void taxCertificateIsMadeDownloadedAndMailed() throws Exception {
        AppHost host = open(data());
        host.tap("textView_tax_certificate");
        until(host, () -> host.texts().contains("Selecciona un contrato"));
        // The request button stays disabled until a contract is chosen.
        assertFalse(host.view("button_tax_certificate_request").isEnabled());
        host.pick("spinner_vive_emermedica_year", 1);
        assertTrue(host.texts().contains("February / 15 / 2021"));
        host.pick("spinner_vive_emermedica_alliance_year", 4);
        host.tap("button_tax_certificate_request");
        // The name is type-document-contract-year. For example, Ana's document 52123456, contract
        // 88031 and year 2024 give CertificadoTributario-52123456-88031-2024.pdf.
        assertEquals("CertificadoTributario-52123456-88031-2024.pdf", pdfScreen(host));

        // download: the storage permission, then the system's picker saves the file and a PDF viewer opens it
        host.tap("button_download_pdf");
        host.allow();
        // Waits until the last intent sent out of the app is the system's create-document picker.
        until(host, () -> Intent.ACTION_CREATE_DOCUMENT.equals(host.outside.get(host.outside.size() - 1).getAction()));
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tax.pdf");
        // Answers the picker with this file; the app then writes the PDF into it and sends a view
        // intent for it.
        host.save(saved);
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        String pdf = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4\n"));
        assertTrue(pdf.contains("(Valor pagado en 2024: $ 370.000) Tj"));
        // The regex keeps only the number between startxref and the final %%EOF, which is the byte
        // offset of the xref table.
        int xref = Integer.parseInt(pdf.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n$", "$1"));
        assertTrue(pdf.startsWith("xref\n0 6\n", xref));
        // The "xref\n0 6\n" header is 9 bytes and each entry is 20 bytes, so entry 5 starts at
        // xref + 9 + 100. Its first 10 digits are the offset of object 5, and "5 0 obj" must start
        // exactly there.
        assertTrue(pdf.startsWith("5 0 obj", Integer.parseInt(pdf.substring(xref + 9 + 5 * 20, xref + 19 + 5 * 20))));

        // mail: to the address on file; a changed address that is not one is refused
        host.tap("button_send_email");
        host.button("Enviar");
        // Sending completes asynchronously; the backend creates sentMails only when the first mail
        // arrives.
        until(host, () -> Backend.get().data.has("sentMails"));
        JSONObject mail = Backend.get().data.getJSONArray("sentMails").getJSONObject(0);
        assertEquals("ana.gomez@example.com", mail.getString("to"));
        assertEquals("CertificadoTributario-52123456-88031-2024.pdf", mail.getString("attachment"));
        host.tap("button_send_email");
        host.button("Cambiar");
        // An address with no domain is refused, so the count of sent mails stays at 1.
        host.enter("ana.gomez@");
        host.button("Confirmar");
        assertEquals("Ingrese un correro valido ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Backend.get().data.getJSONArray("sentMails").length());
        host.close();
    }

    @Test
    public void eachCertificateIsMadeFromTheContractsAndBeneficiaries() throws Exception {
        AppHost host = open(data());
        // a contract and a year
        host.tap("textView_withholding_source");
        until(host, () -> host.texts().contains("Selecciona un contrato"));
        host.pick("spinner_vive_emermedica_city", 1);
        host.pick("spinner_vive_emermedica_year", 4);
        host.tap("button_retention_certificate_request");
        // Retention uses the same document-contract-year pattern, here from city row 1 and year
        // row 4.
        assertEquals("CertificadoRetencion-52123456-88031-2024.pdf", pdfScreen(host));
        // a contract
        menu(host);
        host.tap("textView_peace_and_safe");
        until(host, () -> host.texts().contains("Selecciona un contrato"));
        host.pick("spinner_peace_safe_contract", 1);
        host.tap("button_peace_safe_request");
        assertEquals("PazYSalvo-52123456-88031.pdf", pdfScreen(host));
        // a contract and one of its beneficiaries
        String[][] screens = {{"textView_affiliation_certificate", "spinner_affiliate_certificate", "spinner_list_beneficiary",
                "button_affiliate_certificate_request", "CertificadoAfiliacion"}, {"textView_request_membership_card",
                "spinner_membership_card", "spinner_membership_beneficiary", "button_membership_card_request", "CarneAfiliacion"}};
        for (String[] s : screens) {
            // Each screen is reached from the menu again, so every pass opens self-service first.
            menu(host);
            host.tap(s[0]);
            until(host, () -> host.texts().contains("Selecciona un beneficiario"));
            host.pick(s[1], 1);
            host.pick(s[2], 1);
            host.tap(s[3]);
            assertEquals(s[4] + "-1012345678-88031.pdf", pdfScreen(host));
        }
        // the traveler letter: the beneficiaries chosen in the multi-choice dialog
        menu(host);
        host.tap("textView_letter_traveler");
        // Waits until the traveler screen's loading bar is gone, so the beneficiary list is filled
        // before the dialog opens.
        until(host, () -> host.texts().contains("Solicitar") && !host.view("progress_bar_traveler_letter").isShown());
        host.tap("beneficiariosSpinner");
        // Rows 0 and 1 are both checked in the multi-choice dialog. The name joins three
        // documents: 52123456, 1012345678, 52123456.
        host.row(0);
        host.row(1);
        host.button("OK");
        host.tap("button_request_pdf");
        assertEquals("CartaViajero-52123456-1012345678-52123456.pdf", pdfScreen(host));
        // the account status of a holder
        menu(host);
        host.tap("textView_account_status");
        // The holder's document appears once the account-status data has loaded.
        untilText(host, "52123456");
        host.tap("button_account_status");
        assertEquals("EstadoCuenta-52123456.pdf", pdfScreen(host));
        host.close();
    }

    @Test
    public void invoicesOfAContractAreListedAndDownloaded() throws Exception {
        AppHost host = open(data());
        host.tap("textView_check_invoice");
        until(host, () -> host.texts().contains("Selecciona un contrato"));
        host.pick("spinner_check_invoice_contract", 2);
        host.tap("button_check_invoice_request");
        until(host, () -> host.texts().contains("PENDIENTE DE PAGO"));
        assertTrue(host.texts().contains("PAGADA"));
        // Contract row 2 has two invoices, one pending and one paid.
        assertEquals(2, ((RecyclerView) host.view("mdl_autogestion_recycler_view_invoice")).getAdapter().getItemCount());
        host.pick("mdl_autogestion_recycler_view_invoice", 1);
        assertEquals("Factura-10388.pdf", pdfScreen(host));
        host.close();
    }

    @Test
    public void checksShowTheirMessages() throws Exception {
        JSONObject data = data();
        JSONArray invoices = data.getJSONObject("selfManagement").getJSONArray("invoices");
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited. Without these invoices, contract row 2 answers with the no-invoice message
        // below.
        for (int i = invoices.length() - 1; i >= 0; i--) {
            if (invoices.getJSONObject(i).getLong("RMT_CONT") == 7002) invoices.remove(i);
        }
        AppHost host = open(data);
        // no beneficiary chosen
        host.tap("textView_letter_traveler");
        // Waits for the load to finish so that the request is made with nothing chosen, not while
        // the list is still loading.
        until(host, () -> !host.view("progress_bar_traveler_letter").isShown());
        host.tap("button_request_pdf");
        assertTrue(host.texts().contains(text(R.string.mdl_error_select_beneficiaries)));
        host.button("OK");
        // no contract chosen: the request stays off
        menu(host);
        host.tap("textView_check_invoice");
        until(host, () -> host.texts().contains("Selecciona un contrato"));
        assertFalse(host.view("button_check_invoice_request").isEnabled());
        // a contract without invoices
        host.pick("spinner_check_invoice_contract", 2);
        host.tap("button_check_invoice_request");
        untilText(host, text(R.string.mdl_autogestion_invoice_no_facture));
        host.button("OK");
        // a user without contracts
        Backend.get().section("selfManagement").put("contracts", new JSONArray());
        menu(host);
        host.tap("textView_tax_certificate");
        untilText(host, text(R.string.mdl_general_advice_message));
        host.close();
    }
}
