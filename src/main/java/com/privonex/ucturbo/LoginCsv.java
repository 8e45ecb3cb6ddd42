package com.privonex.ucturbo;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LoginCsv {
    static final int MAX_ROWS = 3_000;
    static final int MAX_FIELD = 16 * 1024;
    static final int MAX_CHARS = 4 * 1024 * 1024;

    static final class Row {
        final String origin, username, password, name, url, note;

        Row(String origin, String username, String password, String name, String url, String note) {
            this.origin = origin;
            this.username = username;
            this.password = password;
            this.name = name;
            this.url = url;
            this.note = note;
        }
    }

    static final class Result {
        final List<Row> rows = new ArrayList<>();
        int skipped;
    }

    static Result parse(Reader reader) throws IOException {
        List<List<String>> lines = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        PushbackReader input = new PushbackReader(reader, 1);
        boolean start = true, quoted = false, closed = false;
        int read;
        int charCount = 0;
        while ((read = input.read()) != -1) {
            if (++charCount > MAX_CHARS) throw new IOException("CSV is too large");
            char current = (char) read;
            if (charCount == 1 && current == '\uFEFF') continue;
            if (quoted) {
                if (current == '"') {
                    int next = input.read();
                    if (next == '"') {
                        if (++charCount > MAX_CHARS) throw new IOException("CSV is too large");
                        cell.append('"');
                    } else {
                        if (next != -1) input.unread(next);
                        quoted = false;
                        closed = true;
                    }
                } else cell.append(current);
            } else if (current == ',' || current == '\r' || current == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                if (row.size() > 32) throw new IOException("Too many columns");
                if (current != ',') {
                    if (current == '\r') {
                        int next = input.read();
                        if (next == '\n') {
                            if (++charCount > MAX_CHARS) throw new IOException("CSV is too large");
                        }
                        else if (next != -1) input.unread(next);
                    }
                    lines.add(row);
                    row = new ArrayList<>();
                    if (lines.size() > MAX_ROWS + 1) throw new IOException("Too many CSV rows");
                }
                start = true; closed = false; continue;
            } else if (current == '"') {
                if (!start || closed) throw new IOException("Invalid CSV quoting");
                start = false;
                quoted = true;
            } else {
                if (closed) throw new IOException("Invalid text after quote");
                cell.append(current);
                start = false;
            }
            if (cell.length() > MAX_FIELD) throw new IOException("CSV field is too long");
        }
        if (quoted) throw new IOException("Unclosed CSV quote");
        if (cell.length() > 0 || !row.isEmpty() || closed) {
            row.add(cell.toString());
            lines.add(row);
        }
        if (lines.size() > MAX_ROWS + 1) throw new IOException("Too many CSV rows");
        if (lines.isEmpty()) throw new IOException("CSV is empty");
        List<String> header = lines.remove(0);
        Map<String, Integer> columns = new HashMap<>();
        for (int i = 0; i < header.size(); i++)
            if (columns.put(header.get(i).trim().toLowerCase(Locale.ROOT), i) != null)
                throw new IOException("Duplicate CSV header");
        if (!columns.containsKey("url") || !columns.containsKey("username")
                || !columns.containsKey("password"))
            throw new IOException("CSV needs url, username and password columns");
        Result result = new Result();
        for (List<String> fields : lines) {
            if (fields.size() == 1 && fields.get(0).isEmpty()) continue;
            if (fields.size() != header.size()) { result.skipped++; continue; }
            String origin = LoginOrigin.https(fields.get(columns.get("url")));
            String user = fields.get(columns.get("username"));
            String pass = fields.get(columns.get("password"));
            if (origin.isEmpty() || pass.isEmpty() || user.length() > 2048
                || pass.length() > 4096 || user.indexOf('\u0000') >= 0
                || pass.indexOf('\u0000') >= 0) { result.skipped++; continue; }
            String note = columns.containsKey("note") ? fields.get(columns.get("note")) : "";
            if (note.length() > 4096) { result.skipped++; continue; }
            result.rows.add(new Row(origin, user, pass,
                columns.containsKey("name") ? fields.get(columns.get("name")) : "",
                fields.get(columns.get("url")), note));
        }
        return result;
    }
}
