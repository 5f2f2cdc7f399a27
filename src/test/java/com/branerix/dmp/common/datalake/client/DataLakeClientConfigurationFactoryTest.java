/*
 * Drives DataLakeClientConfigurationFactory through StandInClients.service, with settings files
 * and environment variables held in maps, to see how credential settings are read. The cases are:
 * separate credential sources for the data lake and the data catalog, an empty required file name,
 * an optional key left without a value, and a strategy name in the wrong case. The failing cases
 * expect the IllegalArgumentException to come out of service(...) itself, because that call builds
 * the configuration at once.
 */
package com.branerix.dmp.common.datalake.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.datalake.client.service.DataLakeClientService;
import com.branerix.dmp.common.datalake.client.service.DataLakeIdentity;
import com.branerix.stubs.datalake.DataLakeStandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Credential sources and their settings (the .ionapi and YAML file sources also serve
 * DataLakeClientServiceTest).
 */
public class DataLakeClientConfigurationFactoryTest {

    @Test
    public void separateSetsForTheDataLakeFromEnvironmentVariablesAndTheCatalogFromAnIonApiFile() throws Exception {
        try (DataLakeStandIn standIn = StandInClients.start(StandInClients.SAMPLE)) {
            Map<String, String> files = new HashMap<>();
            // SEPARATED_SETS gives each service its own source: the data lake reads environment
            // variables with the prefix Lake, and the data catalog reads the file catalog.ionapi,
            // which is also in the map.
            files.put("settings.yaml", "datalake:\n  client:\n    oauth:\n      credentials:\n        strategy: SEPARATED_SETS\n"
                + "        dataLakeCore:\n          deploymentType: GRID\n          environmentVariablesPrefix: Lake\n"
                + "        dataCatalog:\n          deploymentType: ION_API\n          ionApiFileName: catalog.ionapi\n");
            files.put("catalog.ionapi", StandInClients.ionApiFile(standIn, "svc-password"));
            Map<String, String> environment = new HashMap<>();
            // The keys spell the prefix two ways ("LAKE" and "Lake"); the availability checks
            // below need all three values to be found.
            environment.put("LAKEUSERNAME", "svc-user");
            environment.put("LakePassword", "svc-password");
            environment.put("LakeBaseUrl", "http://127.0.0.1:" + standIn.getPort() + "/");

            DataLakeClientService service = StandInClients.service(files, environment);
            DataLakeIdentity identity = new DataLakeIdentity(StandInClients.TENANT);
            assertTrue(service.isAvailable(identity));
            assertTrue(service.isDataCatalogAvailable(identity));
        }
    }

    @Test
    public void aMissingSettingFailsWithTheFactorysMessage() {
        // singleSet quotes the file name, so the empty name stays an empty string in the YAML
        // rather than becoming null.
        Map<String, String> files = Collections.singletonMap("settings.yaml",
            StandInClients.singleSet("ION_API", "ION_API_FILE", "ionApiFileName", ""));
        try {
            StandInClients.service(files, Collections.emptyMap());
            fail("an empty .ionapi file name");
        } catch (IllegalArgumentException expected) {
            // The exact message is compared, so any change to the factory's wording fails this
            // test.
            assertEquals("ionApiFileName must not be empty for singleSet.", expected.getMessage());
        }
    }

    @Test
    public void aSettingLeftEmptyTakesItsDefault() throws Exception {
        try (DataLakeStandIn standIn = StandInClients.start(StandInClients.SAMPLE)) {
            Map<String, String> files = new HashMap<>();
            // The extra line uses the same ten-space indentation as singleSet's keys, so
            // environmentVariablesPrefix is a key of that set whose YAML value is null; the
            // service must still come up.
            files.put("settings.yaml", StandInClients.singleSet("ION_API", "ION_API_FILE", "ionApiFileName", "lake.ionapi")
                + "          environmentVariablesPrefix:\n");
            files.put("lake.ionapi", StandInClients.ionApiFile(standIn, "svc-password"));
            assertTrue(StandInClients.service(files, Collections.emptyMap()).isAvailable(new DataLakeIdentity(StandInClients.TENANT)));
        }
    }

    @Test
    public void aStrategyTheFactoryDoesNotKnowFailsInsteadOfFallingBackToTheDefaults() {
        Map<String, String> files = Collections.singletonMap("settings.yaml",
            StandInClients.singleSet("ION_API", "ION_API_FILE", "ionApiFileName", "lake.ionapi").replace("SINGLE_SET", "single_set"));
        try {
            StandInClients.service(files, Collections.emptyMap());
            fail("a strategy in lower case");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("CredentialsStrategy.single_set"));
        }
    }
}
