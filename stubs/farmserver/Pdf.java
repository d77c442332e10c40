/*
 * Part of the small working replacement of the app's PHP farm server, for tests and local runs.
 * Writes a minimal valid PDF by hand: A4 pages of Helvetica text lines, with a correct xref table.
 */
package farmserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf {
    private static final int LINES_PER_PAGE = 52;
    private static final int WRAP = 90;

    private Pdf() {
    }

    /** The title heads every page in bold; the lines flow over as many pages as they need. */
    static byte[] document(String title, List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) wrap(ascii(line), wrapped);
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < wrapped.size() || pages.isEmpty(); i += LINES_PER_PAGE) {
            pages.add(wrapped.subList(i, Math.min(wrapped.size(), i + LINES_PER_PAGE)));
        }

        // Objects: 1 catalog, 2 page tree, 3 and 4 fonts, then a page and its content stream per page.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) kids.append(5 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages.size(); p++) {
            StringBuilder text = new StringBuilder("BT /F2 14 Tf 50 800 Td (" + escape(ascii(title)) + ") Tj ET\n");
            text.append("BT /F2 8 Tf 480 30 Td (Page ").append(p + 1).append(" of ").append(pages.size()).append(") Tj ET\n");
            text.append("BT /F1 10 Tf 14 TL 50 772 Td\n");
            for (String line : pages.get(p)) text.append('(').append(escape(line)).append(") Tj T*\n");
            text.append("ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + (6 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void wrap(String line, List<String> out) {
        while (line.length() > WRAP) {
            int cut = line.lastIndexOf(' ', WRAP);
            if (cut <= 0) cut = WRAP;
            out.add(line.substring(0, cut));
            line = "    " + line.substring(cut).trim();
        }
        out.add(line);
    }

    /** Keeps the text to printable ASCII, so each character is one byte and stream lengths hold. */
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c >= 32 && c < 127 ? c : '?');
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
