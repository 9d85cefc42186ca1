/*
 * Backend stand-in (see Backend): the endpoints of self-service (/selfManagement/*), computed from the data's
 * "selfManagement" section and the holder's beneficiaries ("beneficiaries", see TriageRoutes):
 *   "contracts": [{"holder": document number, CONTRATO_POLIZA, FECHA_CREACION, RMT_CONT, ESTADO_TIPO ("T" holder, "B" beneficiary)}]
 *   "invoices":  [{RMT_CONT, NUMERO_FACTURA, NOMBRE_DEL_TERCERO, VALOR_TOTAL, FECHA_FACTURA, ESTADO ("PAGADA" | "PENDIENTE DE PAGO")}]
 * The caller's document number is Firebase users/patients/{uid}/documentNumber. Each report (POST /selfManagement,
 * idReporte 1..8) is made here as a one-page PDF from the request's data and kept by name for its owner
 * (getFileByName); sendEmailFile records the mail it would send in the data's "sentMails".
 */
package backend;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SelfManagementRoutes {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private SelfManagementRoutes() {
    }

    static void register(final Backend b) throws Exception {
        final JSONObject self = b.section("selfManagement");
        final JSONObject files = new JSONObject();

        // GET /selfManagement/getContracts/<document>: the contracts, encrypted as MiDoctor.decryptSymmetricFinal reads them
        b.route("GET", "/selfManagement/getContracts/", call -> {
            String uid = call.user();
            String doc = ownDocument(uid, call.params.get(0));
            JSONArray out = new JSONArray();
            for (JSONObject c : contracts(self, doc)) {
                JSONObject copy = new JSONObject(c.toString());
                copy.remove("holder");
                out.put(copy);
            }
            JSONObject sealed = SecurityRoutes.encryptSymmetric(SecurityRoutes.symmetricKey(uid), out.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("data", sealed.getString("value")).put("tag", sealed.getString("tag"));
        });

        // POST /selfManagement/obtainLastsBills {numDocumento, rmtCont}: the invoices of one of the caller's contracts
        b.route("POST", "/selfManagement/obtainLastsBills", call -> {
            JSONObject body = call.json();
            String doc = ownDocument(call.user(), body.getString("numDocumento"));
            JSONObject contract = contractByRmt(self, doc, body.getLong("rmtCont"));
            JSONArray bills = new JSONArray();
            for (JSONObject invoice : invoices(self, contract)) bills.put(invoice);
            return new JSONObject().put("UltimasFacturas", new JSONObject()
                    .put("CONTRATO_POLIZA", contract.getString("CONTRATO_POLIZA")).put("facturas", bills));
        });

        // POST /selfManagement {idReporte, numDoc, contrato?, anioGravable?, beneficiarios?, numFactura?}: [name of the PDF]
        b.route("POST", "/selfManagement", call -> {
            String uid = call.user();
            JSONObject body = call.json();
            Report report = report(b, self, uid, body);
            String name = report.name + ".pdf";
            files.put(name, new JSONObject().put("uid", uid).put("file", SecurityRoutes.encode(pdf(report.title, report.lines))));
            return Backend.array(name);
        });

        // POST /selfManagement/getFileByName {nameFile}: {file: Base64 of the PDF}
        b.route("POST", "/selfManagement/getFileByName", call -> new JSONObject()
                .put("file", file(files, call.user(), call.json().optString("nameFile")).getString("file")));

        // POST /selfManagement/sendEmailFile {nameFile, emailToSend}: the mail with the PDF attached is recorded
        b.route("POST", "/selfManagement/sendEmailFile", call -> {
            String uid = call.user();
            JSONObject body = call.json();
            file(files, uid, body.optString("nameFile"));
            String to = body.optString("emailToSend").trim();
            if (!EMAIL.matcher(to).matches()) throw new Backend.Failure(400, "invalid email address: " + to);
            if (!b.data.has("sentMails")) b.data.put("sentMails", new JSONArray());
            b.data.getJSONArray("sentMails").put(new JSONObject().put("uid", uid).put("to", to)
                    .put("attachment", body.getString("nameFile")));
            return new JSONObject().put("status", true).put("message", "sent to " + to);
        });
    }

    private static final class Report {
        String name, title;
        final List<String> lines = new ArrayList<>();
    }

    private static Report report(Backend b, JSONObject self, String uid, JSONObject body) throws Exception {
        String holderDoc = document(uid);
        String holderName = b.user(uid).optJSONObject("profile") != null
                ? b.user(uid).getJSONObject("profile").optString("fullName", uid) : uid;
        int id = body.getInt("idReporte");
        String numDoc = String.valueOf(body.get("numDoc"));
        JSONObject contract = body.has("contrato") ? contractByPolicy(self, holderDoc, String.valueOf(body.get("contrato"))) : null;
        Report r = new Report();
        switch (id) {
            case 1:
            case 3: {
                JSONObject person = member(b, holderDoc, numDoc, need(contract));
                r.title = id == 1 ? "Certificado de afiliación" : "Carné de afiliación";
                r.name = (id == 1 ? "CertificadoAfiliacion-" : "CarneAfiliacion-") + numDoc + "-" + contract.getString("CONTRATO_POLIZA");
                r.lines.add("Afiliado: " + person.getString("NOMBRE_BENEFICIARIO"));
                r.lines.add("Documento: " + numDoc);
                r.lines.add("Contrato: " + contract.getString("CONTRATO_POLIZA"));
                r.lines.add("Vigente desde: " + contract.getString("FECHA_CREACION").substring(0, 10));
                r.lines.add("Titular: " + holderName + " (" + holderDoc + ")");
                break;
            }
            case 2:
            case 5: {
                own(holderDoc, numDoc);
                need(contract);
                String year = body.getString("anioGravable");
                long paid = 0;
                for (JSONObject invoice : invoices(self, contract)) {
                    if (invoice.getString("FECHA_FACTURA").startsWith(year) && "PAGADA".equals(invoice.getString("ESTADO"))) {
                        paid += Math.round(Double.parseDouble(invoice.getString("VALOR_TOTAL")));
                    }
                }
                r.title = id == 2 ? "Certificado tributario " + year : "Certificado de retención en la fuente " + year;
                r.name = (id == 2 ? "CertificadoTributario-" : "CertificadoRetencion-") + numDoc + "-" + contract.getString("CONTRATO_POLIZA") + "-" + year;
                r.lines.add("Titular: " + holderName);
                r.lines.add("Documento: " + numDoc);
                r.lines.add("Contrato: " + contract.getString("CONTRATO_POLIZA"));
                r.lines.add((id == 2 ? "Valor pagado en " : "Base de retención en ") + year + ": " + money(paid));
                break;
            }
            case 4: {
                own(holderDoc, numDoc);
                r.title = "Estado de cuenta";
                r.name = "EstadoCuenta-" + numDoc;
                r.lines.add("Titular: " + holderName + " (" + numDoc + ")");
                long pending = 0;
                for (JSONObject c : contracts(self, holderDoc)) {
                    if (!c.getString("ESTADO_TIPO").contains("T")) continue;
                    for (JSONObject invoice : invoices(self, c)) {
                        r.lines.add("Contrato " + c.getString("CONTRATO_POLIZA") + " factura " + invoice.get("NUMERO_FACTURA") + " "
                                + invoice.getString("FECHA_FACTURA").substring(0, 10) + " " + money(Math.round(Double.parseDouble(invoice.getString("VALOR_TOTAL"))))
                                + " " + invoice.getString("ESTADO"));
                        if (!"PAGADA".equals(invoice.getString("ESTADO"))) pending += Math.round(Double.parseDouble(invoice.getString("VALOR_TOTAL")));
                    }
                }
                r.lines.add("Saldo pendiente: " + money(pending));
                break;
            }
            case 6: {
                own(holderDoc, numDoc);
                JSONArray travellers = body.optJSONArray("beneficiarios");
                if (travellers == null || travellers.length() == 0) throw new Backend.Failure(400, "no beneficiaries");
                r.title = "Carta de viajero";
                r.name = "CartaViajero-" + numDoc;
                r.lines.add("Titular: " + holderName + " (" + numDoc + ")");
                r.lines.add("Viajeros cubiertos:");
                for (int i = 0; i < travellers.length(); i++) {
                    String doc = String.valueOf(travellers.getJSONObject(i).get("numDoc"));
                    JSONObject person = member(b, holderDoc, doc, null);
                    r.lines.add("- " + person.getString("NOMBRE_BENEFICIARIO") + " (" + doc + ")");
                    r.name += "-" + doc;
                }
                break;
            }
            case 7: {
                own(holderDoc, numDoc);
                need(contract);
                for (JSONObject invoice : invoices(self, contract)) {
                    if (!"PAGADA".equals(invoice.getString("ESTADO"))) {
                        throw new Backend.Failure(409, "invoice " + invoice.get("NUMERO_FACTURA") + " of contract "
                                + contract.getString("CONTRATO_POLIZA") + " is not paid");
                    }
                }
                r.title = "Paz y salvo";
                r.name = "PazYSalvo-" + numDoc + "-" + contract.getString("CONTRATO_POLIZA");
                r.lines.add("Titular: " + holderName + " (" + numDoc + ")");
                r.lines.add("El contrato " + contract.getString("CONTRATO_POLIZA") + " está al día en sus pagos.");
                break;
            }
            case 8: {
                own(holderDoc, numDoc);
                need(contract);
                JSONObject invoice = null;
                for (JSONObject i : invoices(self, contract)) {
                    if (i.getLong("NUMERO_FACTURA") == body.getLong("numFactura")) invoice = i;
                }
                if (invoice == null) throw new Backend.Failure(404, "no invoice " + body.get("numFactura"));
                r.title = "Factura " + invoice.get("NUMERO_FACTURA");
                r.name = "Factura-" + invoice.get("NUMERO_FACTURA");
                r.lines.add("Cliente: " + invoice.getString("NOMBRE_DEL_TERCERO") + " (" + numDoc + ")");
                r.lines.add("Contrato: " + contract.getString("CONTRATO_POLIZA"));
                r.lines.add("Fecha: " + invoice.getString("FECHA_FACTURA").substring(0, 10));
                r.lines.add("Valor total: " + money(Math.round(Double.parseDouble(invoice.getString("VALOR_TOTAL")))));
                r.lines.add("Estado: " + invoice.getString("ESTADO"));
                break;
            }
            default:
                throw new Backend.Failure(400, "unknown idReporte " + id);
        }
        return r;
    }

    /** The caller's document number (Firebase), which must be the one asked for. */
    private static String ownDocument(String uid, String asked) throws Exception {
        String doc = document(uid);
        own(doc, asked);
        return doc;
    }

    private static String document(String uid) throws Exception {
        Object doc = FirebaseDatabase.getInstance().read("users/patients/" + uid + "/documentNumber");
        if (doc == null) throw new Backend.Failure(404, "no document number for " + uid);
        return String.valueOf(doc);
    }

    private static void own(String doc, String asked) throws Backend.Failure {
        if (!doc.equals(asked)) throw new Backend.Failure(403, "document " + asked + " is not the caller's");
    }

    private static JSONObject need(JSONObject contract) throws Backend.Failure {
        if (contract == null) throw new Backend.Failure(400, "no contract");
        return contract;
    }

    private static List<JSONObject> contracts(JSONObject self, String doc) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = self.optJSONArray("contracts");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (doc.equals(all.getJSONObject(i).optString("holder"))) out.add(all.getJSONObject(i));
        }
        return out;
    }

    private static JSONObject contractByPolicy(JSONObject self, String doc, String policy) throws Exception {
        for (JSONObject c : contracts(self, doc)) {
            if (c.getString("CONTRATO_POLIZA").equals(policy)) return c;
        }
        throw new Backend.Failure(404, "no contract " + policy + " of " + doc);
    }

    private static JSONObject contractByRmt(JSONObject self, String doc, long rmt) throws Exception {
        for (JSONObject c : contracts(self, doc)) {
            if (c.getLong("RMT_CONT") == rmt) return c;
        }
        throw new Backend.Failure(404, "no contract " + rmt + " of " + doc);
    }

    private static List<JSONObject> invoices(JSONObject self, JSONObject contract) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = self.optJSONArray("invoices");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("RMT_CONT") == contract.getLong("RMT_CONT")) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** The personal data of a member of the holder's group (of the contract, when given). */
    private static JSONObject member(Backend b, String holderDoc, String doc, JSONObject contract) throws Exception {
        JSONArray all = b.data.optJSONArray("beneficiaries");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (!holderDoc.equals(entry.optString("holder"))) continue;
            if (contract != null && entry.getJSONObject("completeData").optLong("RMT_CONT") != contract.getLong("RMT_CONT")) continue;
            if (doc.equals(entry.getJSONObject("personalData").optString("NUMERO_DOCUMENTO"))) return entry.getJSONObject("personalData");
        }
        throw new Backend.Failure(404, "no beneficiary " + doc + " in the contracts of " + holderDoc);
    }

    private static JSONObject file(JSONObject files, String uid, String name) throws Exception {
        JSONObject f = files.optJSONObject(name);
        if (f == null || !uid.equals(f.getString("uid"))) throw new Backend.Failure(404, "no file " + name);
        return f;
    }

    private static String money(long value) {
        return String.format(new Locale("es", "CO"), "$ %,d", value);
    }

    /**
     * A PDF 1.4 of one page: the title and the lines in Helvetica (WinAnsi, so Spanish letters print), with the
     * cross-reference table at the byte offsets of its five objects.
     */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 16 Tf\n72 720 Td\n(" + escape(title) + ") Tj\n/F1 11 Tf\n16 TL\nT*\n");
        for (String line : lines) text.append("T*\n(").append(escape(line)).append(") Tj\n");
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                null,
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objects.length];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] != null) {
                write(out, objects[i] + "\n");
            } else {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.write(content, 0, content.length);
                write(out, "endstream\n");
            }
            write(out, "endobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
