/*
 * Backend stand-in (see Backend): the endpoints of education (/education/*). At start it writes what
 * the real backend keeps in Firebase from the data's "education" section:
 *   "groups":  {groupId: {status, categories: {categoryId: {name, status}}}}  -> education/groups
 *   "content": {contentId: {categoryId, status, type ("video"|"pdf"), name, [img], [url], [pages]}}
 *              -> education/content (a PDF's url is this server's /education/file/<id>.pdf)
 * GET /education/file/<id>.pdf makes the PDF from the content's name and pages; GET
 * /education/content/<id>/view counts a view of the signed-in user (education/viewContent/<uid>/<id>).
 */
package backend;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class EducationRoutes {
    private EducationRoutes() {
    }

    static void register(final Backend b) throws Exception {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        JSONObject education = b.section("education");
        JSONObject groups = education.optJSONObject("groups");
        if (groups != null) db.write("education/groups", groups);
        final JSONObject contents = education.optJSONObject("content") != null ? education.getJSONObject("content") : new JSONObject();
        for (Iterator<String> it = contents.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject c = contents.getJSONObject(id);
            JSONObject node = new JSONObject();
            for (String key : new String[]{"categoryId", "status", "type", "name", "img", "url"}) {
                if (c.has(key)) node.put(key, c.get(key));
            }
            if (!"video".equals(c.optString("type"))) node.put("url", "http://127.0.0.1:" + Backend.PORT + "/education/file/" + id + ".pdf");
            db.write("education/content/" + id, node);
        }

        // GET /education/content/<id>/view: the signed-in user saw the content
        b.route("GET", "/education/content/", call -> {
            String uid = call.user();
            String id = call.params.get(0);
            if (call.params.size() != 2 || !"view".equals(call.params.get(1)) || !contents.has(id)) {
                throw new Backend.Failure(404, "no content " + id);
            }
            JSONObject views = education.optJSONObject("views");
            if (views == null) education.put("views", views = new JSONObject());
            int count = views.optInt(id, 0) + 1;
            views.put(id, count);
            db.write("education/viewContent/" + uid + "/" + id, System.currentTimeMillis());
            return new JSONObject().put("contentId", id).put("views", count);
        });

        // GET /education/file/<id>.pdf: the content's PDF
        b.route("GET", "/education/file/", call -> {
            String id = call.params.get(0).replaceAll("\\.pdf$", "");
            JSONObject c = contents.optJSONObject(id);
            if (c == null || "video".equals(c.optString("type"))) throw new Backend.Failure(404, "no file " + id);
            List<String> pages = new ArrayList<>();
            JSONArray given = c.optJSONArray("pages");
            for (int i = 0; given != null && i < given.length(); i++) pages.add(given.getString(i));
            if (pages.isEmpty()) pages.add("");
            return pdf(c.optString("name"), pages);
        });
    }

    /**
     * A small, valid PDF (1.4, Helvetica, WinAnsi): one page per entry, each headed by the title,
     * with the entry's text wrapped at about 80 characters.
     */
    static byte[] pdf(String title, List<String> pages) {
        List<String> objects = new ArrayList<>();
        int n = pages.size();
        // 1 catalog, 2 pages, 3 font, then a page and its content stream for each entry
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (" + escape(title) + ") Tj /F1 11 Tf 0 -28 Td 14 TL");
            for (String line : wrap(pages.get(i), 80)) text.append(" (").append(escape(line)).append(") Tj T*");
            text.append(" ET");
            String stream = text.toString();
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
