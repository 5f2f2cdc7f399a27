package com.branerix.dmp.common.datalake.client;

import static org.junit.Assert.assertEquals;

import com.branerix.dmp.common.datalake.client.service.DataLakeClientService;
import com.branerix.dmp.common.datalake.client.service.DataLakeIdentity;
import com.branerix.dmp.common.oauth.client.OAuthClientAutoConfiguration;
import com.branerix.dmp.common.oauth.zerolegged.client.OAuthZeroLeggedClientAutoConfiguration;
import com.branerix.dmp.common.oauth2.client.OAuth2ClientAutoConfiguration;
import com.branerix.idl.shaded.org.springframework.context.annotation.AnnotationConfigApplicationContext;
import com.branerix.stubs.datalake.DataLakeStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data lake client as the four Spring configurations wire it, with the settings file named by
 * dmp.datalake.client.settingsFile.
 */
public class DataLakeClientAutoConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theConfigurationsGiveADataLakeClientService() throws Exception {
        try (DataLakeStandIn standIn = StandInClients.start(StandInClients.SAMPLE)) {
            File ionApi = folder.newFile("lake.ionapi");
            Files.write(ionApi.toPath(), StandInClients.ionApiFile(standIn, "svc-password").getBytes(StandardCharsets.UTF_8));
            File settings = folder.newFile("settings.yaml");
            Files.write(settings.toPath(), StandInClients.singleSet("ION_API", "ION_API_FILE", "ionApiFileName", ionApi.getPath())
                .getBytes(StandardCharsets.UTF_8));
            // The property is set before the context is built, so it is in place while the beans
            // are created.
            System.setProperty("dmp.datalake.client.settingsFile", settings.getPath());
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(OAuthClientAutoConfiguration.class,
                OAuth2ClientAutoConfiguration.class, OAuthZeroLeggedClientAutoConfiguration.class, DataLakeClientAutoConfiguration.class)) {
                DataLakeClientService service = context.getBean(DataLakeClientService.class);
                // The same two table names that the sample folder gives in
                // DataLakeClientServiceTest.
                assertEquals(Arrays.asList("CustomerOrder", "Item"), service.listTables(new DataLakeIdentity(StandInClients.TENANT), "json"));
            } finally {
                // Cleared in finally, so a failing assertion cannot leave the path set for later
                // tests in the same JVM.
                System.clearProperty("dmp.datalake.client.settingsFile");
            }
        }
    }
}
