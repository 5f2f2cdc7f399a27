package com.branerix.dmp.common.datalake.client.service;

import static com.branerix.dmp.common.datalake.client.StandInClients.TENANT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.datalake.client.StandInClients;
import com.branerix.dmp.common.datalake.client.model.DataLakeObject;
import com.branerix.dmp.common.datalake.client.model.DataLakeObjectField;
import com.branerix.dmp.common.datalake.client.model.ListEntry;
import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.dmp.common.datalake.client.model.PurgeRequest;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;
import com.branerix.stubs.datalake.DataLakeStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The library's calls against the data lake stand-in, in ION API style (bearer token, .ionapi
 * file) and in GRID style (OAuth 1.0a signed, YAML credentials file).
 */
@RunWith(Parameterized.class)
public class DataLakeClientServiceTest {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> styles() {
        // The "{0}" in the name puts the style into each test's displayed name.
        return Arrays.asList(new Object[][] {{"ION_API"}, {"GRID"}});
    }

    /**
     * The runner injects this field, so it must be public, and it is set before start runs, so the
     * service matches the style.
     */
    @Parameterized.Parameter
    public String style;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DataLakeIdentity identity = new DataLakeIdentity(TENANT);
    private DataLakeStandIn standIn;
    private DataLakeClientService service;

    @Before
    public void start() throws IOException {
        standIn = StandInClients.start(StandInClients.SAMPLE);
        service = service(standIn, "svc-password");
    }

    @After
    public void stop() {
        standIn.close();
    }

    private DataLakeClientService service(DataLakeStandIn standIn, String secret) {
        Map<String, String> files = new HashMap<>();
        // The GRID style reads a YAML credentials file; the other style reads a .ionapi file.
        if ("GRID".equals(style)) {
            files.put("settings.yaml", StandInClients.singleSet("GRID", "YAML_FILE", "yamlFileName", "credentials.yaml"));
            files.put("credentials.yaml", StandInClients.yamlCredentials(standIn, secret));
        } else {
            files.put("settings.yaml", StandInClients.singleSet("ION_API", "ION_API_FILE", "ionApiFileName", "lake.ionapi"));
            files.put("lake.ionapi", StandInClients.ionApiFile(standIn, secret));
        }
        // Both styles take their credentials from files, so the environment is empty.
        return StandInClients.service(files, new HashMap<>());
    }

    @Test
    public void pingsTheDataLakeAndTheDataCatalog() {
        assertTrue(service.isAvailable(identity));
        assertTrue(service.isDataCatalogAvailable(identity));
    }

    @Test
    public void refusedCredentialsMakeTheServicesUnavailable() {
        DataLakeClientService refused = service(standIn, "wrong-password");
        assertFalse(refused.isAvailable(identity));
        assertFalse(refused.isDataCatalogAvailable(identity));
    }

    @Test
    public void listsTablesAndReadsASchema() {
        assertEquals(Arrays.asList("CustomerOrder", "Item"), service.listTables(identity, "json"));
        assertTrue(service.getJsonSchema(identity, "Item").contains("\"description\""));
        try {
            service.getJsonSchema(identity, "NoSuchTable");
            fail("schema of an unknown table");
        } catch (RuntimeException expected) {
            // An unknown table comes back as a RuntimeException whose message starts with the name
            // of the call that failed.
            assertTrue(expected.getMessage().startsWith("getJsonSchema() failed. No such resource"));
        }
    }

    @Test
    public void listsDocumentsFromTheIndex() {
        // The filter and sort texts go to the index query as given; sorting by date ascending puts
        // it-A100 before it-B200.
        assertEquals(Arrays.asList("it-A100", "it-B200"),
            ids(service.listFromIndex(identity, "dl_document_name eq 'Item'", "dl_document_date:asc").getFields()));
        // These are the three CustomerOrder documents that the stream test below reads, in the
        // same order.
        assertEquals(Arrays.asList("co-1002-a", "co-1001-b", "co-1001-a"), ids(service.getAllForEntity(identity, "CustomerOrder").getFields()));
    }

    @Test
    public void streamsTheNewestAndAllDocumentsOfAnEntity() {
        // The one-argument form yields only the newest document. Passing false yields all three,
        // and each one's contents parse as JSON whether it was sent deflated or with identity
        // encoding.
        assertEquals(Arrays.asList("co-1002-a deflate Contoso"),
            service.streamEntities(identity, "CustomerOrder").map(DataLakeClientServiceTest::describe).collect(Collectors.toList()));
        assertEquals(Arrays.asList("co-1002-a deflate Contoso", "co-1001-b deflate Northwind", "co-1001-a identity Northwind"),
            service.streamEntities(identity, "CustomerOrder", false).map(DataLakeClientServiceTest::describe).collect(Collectors.toList()));
    }

    @Test
    public void streamsAllDocumentsAcrossSeveralPages() throws IOException {
        StringBuilder documents = new StringBuilder("[");
        // 205 documents, enough to need several pages of results. Each one is dated one second
        // after the one before, so r204 is the newest and r0 the oldest.
        for (int i = 0; i < 205; i++) {
            documents.append(i == 0 ? "" : ",").append("{\"dl_id\":\"r").append(i).append("\",\"dl_document_name\":\"Reading\",")
                .append("\"dl_document_date\":\"").append(Instant.ofEpochSecond(1_700_000_000L + i)).append("\",\"payload\":{\"n\":").append(i).append("}}");
        }
        Path data = folder.newFolder("documents").toPath();
        Files.write(data.resolve("readings.json"), documents.append("]").toString().getBytes(StandardCharsets.UTF_8));
        try (DataLakeStandIn bulk = StandInClients.start(data.getParent())) {
            List<String> ids = service(bulk, "svc-password").streamEntities(identity, "Reading", false)
                .map(o -> o.getHeader(DataLakeObjectField.Identifier)).collect(Collectors.toList());
            // All 205 arrive, newest first: r204 at the head and r0 at the end.
            assertEquals(205, ids.size());
            assertEquals("r204", ids.get(0));
            assertEquals("r0", ids.get(204));
        }
    }

    @Test
    public void readsTheLocaleSelections() {
        LocaleSelections selections = service.getLocaleSelections(identity);
        assertEquals("en-US", selections.getDefaultCode());
        assertTrue(selections.isFallbackEnabled());
        // Index 1 is the second position in the list.
        assertEquals("de-DE", selections.getPositions().get(1).getCode());
    }

    @Test
    public void marksADocumentCorruptAndPurgesTwo() {
        // After marking it-A100, exactly one of the two Item documents reports itself corrupt.
        assertTrue(service.markCorrupt(identity, "it-A100", true).isCorrupt());
        assertEquals(Arrays.asList(false, true),
            service.getAllForEntity(identity, "Item").getFields().stream().map(ListEntry::isCorrupted).collect(Collectors.toList()));

        PurgeRequest purge = new PurgeRequest();
        purge.setId(Arrays.asList("co-1001-a", "co-1001-b"));
        // Purging both co-1001 documents by id leaves only co-1002-a in the entity's listing.
        assertTrue(service.purgeByIDs(identity, purge));
        assertEquals(Arrays.asList("co-1002-a"), ids(service.getAllForEntity(identity, "CustomerOrder").getFields()));
    }

    private static List<String> ids(List<ListEntry> entries) {
        return entries.stream().map(ListEntry::getId).collect(Collectors.toList());
    }

    /** "id content-encoding customer", the customer read from the decoded contents. */
    private static String describe(DataLakeObject object) {
        // getContents must already give the decoded body, or readTree could not parse a deflated
        // part.
        try {
            return object.getHeader(DataLakeObjectField.Identifier) + " " + object.getHeader(DataLakeObjectField.ContentEncoding) + " "
                + new ObjectMapper().readTree(IOUtils.toString(object.getContents(), StandardCharsets.UTF_8)).get("customer").asText();
        } catch (IOException exc) {
            // Rethrown unchecked so describe can be passed to Stream.map.
            throw new UncheckedIOException(exc);
        }
    }
}
