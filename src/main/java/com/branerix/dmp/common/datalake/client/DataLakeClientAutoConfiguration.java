/*
 * Spring configuration that wires the data lake client from a settings file location. It builds a
 * DataLakeClientConfigurationFactory from that location and asks the factory for the
 * DataLakeClientPropertyConfiguration. That configuration goes, together with an
 * AuthenticationClientManager from the context and an ObjectMapper, into a DataLakeClientService.
 * Every bean here is conditional on no bean of its type already existing, so an application can
 * replace any link in the chain by defining its own.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.datalake.client.service.DataLakeClientService;
import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.org.springframework.beans.factory.annotation.Value;
import com.branerix.idl.shaded.org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Bean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;
import com.branerix.idl.shaded.org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:com/branerix/dmp/common/datalake/client/common-datalake-client.properties")
public class DataLakeClientAutoConfiguration
{

    @Bean
    @ConditionalOnMissingBean(ObjectMapper.class)
    public ObjectMapper objectMapper()
    {
        return new ObjectMapper();
    }

    /**
     * Returns the mapper's own JsonFactory rather than a new one, so both beans share one factory
     * instance.
     */
    @Bean
    @ConditionalOnMissingBean(JsonFactory.class)
    public JsonFactory jsonFactory(final ObjectMapper objectMapper)
    {
        return objectMapper.getFactory();
    }

    /**
     * The YAML location comes from the dmp.datalake.client.settingsFile property, resolved from
     * the environment, of which the properties file named on this class is one source.
     */
    @Bean
    @ConditionalOnMissingBean(DataLakeClientConfigurationFactory.class)
    public DataLakeClientConfigurationFactory getDataLakeClientConfigurationFactory(
        final @Value("${dmp.datalake.client.settingsFile}") String configYamlLocation)
    {
        return new DataLakeClientConfigurationFactory(configYamlLocation);
    }

    @Bean
    @ConditionalOnMissingBean(DataLakeClientPropertyConfiguration.class)
    public DataLakeClientPropertyConfiguration getDataLakeClientPropertyConfiguration(
        final DataLakeClientConfigurationFactory dataLakeClientConfigurationFactory)
    {
        // The factory builds the configuration once here, and the result is shared as a bean with
        // the client service below.
        return dataLakeClientConfigurationFactory.createConfiguration();
    }

    @Bean
    @ConditionalOnMissingBean(DataLakeClientService.class)
    public DataLakeClientService getDataLakeClientService(
        final DataLakeClientPropertyConfiguration dataLakeClientPropertyConfiguration,
        final AuthenticationClientManager authenticationClientManager,
        ObjectMapper objectMapper)
    {
        return new DataLakeClientService(dataLakeClientPropertyConfiguration, authenticationClientManager, objectMapper);
    }
}
