// Stand-in for the data lake's document store and data catalog: documents with their dl_*
// metadata, table schemas and locale selections, kept in memory and loaded from a folder.
package com.branerix.stubs.datalake;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The folder holds {@code documents/*.json} (arrays of objects: dl_* metadata plus a
 * {@code payload}, any JSON; a text payload is stored as its text), {@code schemas/<type>/<table>.json}
 * and {@code locale-selection.json}. Filters are predicates {@code name op value} joined by
 * {@code and}; op is eq, ne, gt, ge, lt, le or range, and a value is quoted, bare or
 * {@code [low, high]}. Values compare as text.
 */
final class DocumentStore {

    static final class Document {
        final Map<String, String> headers;
        final byte[] payload;

        Document(Map<String, String> headers, byte[] payload) {
            this.headers = headers;
            this.payload = payload;
        }
    }

    private static final Pattern PREDICATE = Pattern.compile(
        "\\s*(?:and\\s+)?(\\w+)\\s+(eq|ne|gt|ge|lt|le|range)\\s+"
            + "(?:'([^']*)'|\"([^\"]*)\"|\\[([^,\\]]*),\\s*([^\\]]*)\\]|(\\S+))\\s*");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path folder;
    private final List<Document> documents = new ArrayList<>();

    DocumentStore(Path folder) throws IOException {
        this.folder = folder;
        Path documentFolder = folder.resolve("documents");
        if (!Files.isDirectory(documentFolder)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(documentFolder, "*.json")) {
            stream.forEach(files::add);
        }
        files.sort(null);
        for (Path file : files) {
            for (JsonNode entry : mapper.readTree(file.toFile())) {
                Map<String, String> headers = new LinkedHashMap<>();
                entry.fields().forEachRemaining(field -> headers.put(field.getKey(), field.getValue().asText()));
                JsonNode payload = entry.path("payload");
                byte[] bytes = (payload.isTextual() ? payload.asText() : payload.toString()).getBytes(StandardCharsets.UTF_8);
                headers.remove("payload");
                headers.putIfAbsent("dl_id", UUID.randomUUID().toString());
                headers.putIfAbsent("dl_corrupt", "false");
                headers.put("dl_size", String.valueOf(bytes.length));
                documents.add(new Document(headers, bytes));
            }
        }
    }

    /** The schema text of a table, or null when there is none. */
    String schema(String type, String table) throws IOException {
        Path file = folder.resolve("schemas").resolve(type).resolve(table + ".json");
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
    }

    /** The names of the tables that have a schema of the type. */
    List<String> tables(String type) throws IOException {
        List<String> names = new ArrayList<>();
        Path typeFolder = folder.resolve("schemas").resolve(type);
        if (Files.isDirectory(typeFolder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(typeFolder, "*.json")) {
                stream.forEach(file -> names.add(file.getFileName().toString().replaceFirst("\\.json$", "")));
            }
        }
        names.sort(null);
        return names;
    }

    String localeSelection() throws IOException {
        return new String(Files.readAllBytes(folder.resolve("locale-selection.json")), StandardCharsets.UTF_8);
    }

    /** Documents matching the filter, sorted by "name:asc|desc" keys (comma separated), ties in load order. */
    synchronized List<Document> find(String filter, String sort) {
        Predicate<Document> matches = parseFilter(filter);
        List<Document> found = new ArrayList<>();
        for (Document document : documents) {
            if (matches.test(document)) {
                found.add(document);
            }
        }
        Comparator<Document> order = (a, b) -> 0;
        if (sort != null && !sort.trim().isEmpty()) {
            for (String key : sort.split(",")) {
                String[] nameAndDirection = key.trim().split(":");
                String name = nameAndDirection[0];
                Comparator<Document> byName = Comparator.comparing(d -> d.headers.getOrDefault(name, ""));
                order = order.thenComparing(nameAndDirection.length > 1 && "desc".equalsIgnoreCase(nameAndDirection[1]) ? byName.reversed() : byName);
            }
        }
        found.sort(order);
        return found;
    }

    /** Sets a document's dl_corrupt flag; null when no document has the id. */
    synchronized Document markCorrupt(String id, boolean corrupt) {
        for (Document document : documents) {
            if (document.headers.get("dl_id").equals(id)) {
                document.headers.put("dl_corrupt", String.valueOf(corrupt));
                return document;
            }
        }
        return null;
    }

    /** Removes the documents with these ids and tells how many went. */
    synchronized int purge(Collection<String> ids) {
        int purged = 0;
        for (Iterator<Document> it = documents.iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().headers.get("dl_id"))) {
                it.remove();
                purged++;
            }
        }
        return purged;
    }

    private static Predicate<Document> parseFilter(String filter) {
        Predicate<Document> all = d -> true;
        if (filter == null) {
            return all;
        }
        Matcher m = PREDICATE.matcher(filter);
        int at = 0;
        while (at < filter.length()) {
            if (!m.region(at, filter.length()).lookingAt()) {
                throw new IllegalArgumentException("Unparsable filter at: " + filter.substring(at));
            }
            at = m.end();
            String name = m.group(1);
            String op = m.group(2);
            String low = m.group(5) != null ? m.group(5).trim() : first(m.group(3), m.group(4), m.group(7));
            String high = m.group(6) != null ? m.group(6).trim() : low;
            all = all.and(d -> test(d.headers.get(name), op, low, high));
        }
        return all;
    }

    private static boolean test(String value, String op, String low, String high) {
        if (value == null) {
            return false;
        }
        switch (op) {
            case "ne": return !value.equals(low);
            case "gt": return value.compareTo(low) > 0;
            case "ge": return value.compareTo(low) >= 0;
            case "lt": return value.compareTo(low) < 0;
            case "le": return value.compareTo(low) <= 0;
            default: return value.compareTo(low) >= 0 && value.compareTo(high) <= 0; // eq, range
        }
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
