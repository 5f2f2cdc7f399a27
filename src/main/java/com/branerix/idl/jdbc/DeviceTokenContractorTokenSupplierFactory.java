/*
 * Builds the authorization-token supplier for connections whose auth property is deviceToken.
 * supported picks this factory for such connections. create checks that a connection URL, a tenant
 * and a user are present, then builds a device-token supplier from a hidden-file token accessor, a
 * composed device info provider and this factory's object mapper.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.Settings;
import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.query.client.AuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.DeviceTokenAuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.QueryClientConfiguration;
import com.branerix.dmp.common.query.client.token.device.ComposedDeviceInfoProvider;
import com.branerix.dmp.common.query.client.token.device.HiddenFileDeviceTokenAccessor;
import com.branerix.dmp.common.query.client.token.device.HiddenFileDeviceTokenAccessorConfiguration;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.org.apache.commons.lang3.StringUtils;

public class DeviceTokenContractorTokenSupplierFactory implements TranspilerConnectionFactory.TokenSupplierFactory {
  public static final String DEVICE_TOKEN = "deviceToken";

  /**
   * Every supplier this factory creates receives this same mapper; a null constructor argument is
   * replaced by a default ObjectMapper.
   */
  private final ObjectMapper objectMapper;

  public DeviceTokenContractorTokenSupplierFactory(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper != null
        ? objectMapper
        : new ObjectMapper();
  }

  @Override
  public boolean supported(Settings settings, ConnectionProperties connectionProperties) {
    // Presence is checked before the value is read, and the comparison is case-sensitive, so
    // DeviceToken or deviceTOKEN is not supported.
    return connectionProperties.hasProperty(ConnectionProperty.AUTH) && connectionProperties.getProperty(ConnectionProperty.AUTH).equals(DEVICE_TOKEN);
  }

  @Override
  public AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig, AuthenticationClientManager authenticationClientManager, ConnectionProperties connectionProperties) {
    if (!connectionProperties.getUri().isPresent()) {
      throw new RuntimeException("Connection URL must be specified.");
    }

    // isBlank rejects a tenant that is empty or only whitespace, as well as one that is absent.
    if (!connectionProperties.hasProperty(ConnectionProperty.TENANT) || StringUtils.isBlank(connectionProperties.getTenantId())) {
      throw new RuntimeException("Tenant Id must be provided.");
    }

    if (!connectionProperties.hasProperty(ConnectionProperty.USER) || StringUtils.isBlank(connectionProperties.getUser())) {
      throw new RuntimeException("Username must be provided.");
    }

    // The URI, tenant and user passed here are the values checked above.
    return new DeviceTokenAuthorizationTokenSupplier(queryClientConfig, authenticationClientManager,
        new HiddenFileDeviceTokenAccessor(new HiddenFileDeviceTokenAccessorConfiguration()),
        new ComposedDeviceInfoProvider(), objectMapper, connectionProperties.getUri().get(),
        connectionProperties.getTenantId(), connectionProperties.getUser());
  }
}
