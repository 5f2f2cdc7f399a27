/*
 * Holds an optional customer alias and checks each connection's tenant against it. The alias comes
 * either directly or from the CustomerAlias environment variable, and one pair of matching single
 * or double quotes around it is removed. checkConnection drops the last underscore-delimited
 * segment of the tenant id and compares the rest with the alias, throwing an authorization
 * exception on a mismatch. With no alias text, every tenant passes.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.EnvironmentVariables;
import com.branerix.dmp.common.query.client.StringTool;

import java.sql.SQLInvalidAuthorizationSpecException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerAlias {
  private static final String CUSTOMER_ALIAS_ENVIRONMENT_VARIABLE_NAME = "CustomerAlias";
  private final Logger log = LoggerFactory.getLogger(getClass());
  private final String alias;

  public CustomerAlias(String alias) {
    // Only matching outer quotes are removed, so 'acme' becomes acme, while 'acme" is kept as
    // given.
    if (alias != null && ((alias.startsWith("'") && alias.endsWith("'")) || (alias.startsWith("\"") && alias.endsWith("\"")))) {
      log.debug("Removing surrounding quotation marks from {}", alias);
      alias = alias.substring(1, alias.length() - 1);
    }
    this.alias = alias;
    log.info("Customer alias is {}", alias);
  }

  public CustomerAlias(EnvironmentVariables environment) {
    this(environment.get(CUSTOMER_ALIAS_ENVIRONMENT_VARIABLE_NAME));
  }

  public String getAlias() {
    return alias;
  }

  public void checkConnection(ConnectionProperties connection) throws SQLInvalidAuthorizationSpecException {
    String tenant = connection.getTenantId();
    log.debug("Checking that tenant {} is valid for customer alias {}", tenant, alias);
    if (StringTool.hasText(alias)) {
      // For example, tenant ACME_PRD yields ACME, and A_B_PRD yields A_B, since only the text
      // after the last underscore is removed.
      String sansEnvironment = tenant.substring(0, tenant.lastIndexOf("_"));
      if (!alias.equals(sansEnvironment)) {
        log.error("Tenant {} is not valid for customer alias {} ({} != {})", tenant, alias, sansEnvironment, alias);
        throw new SQLInvalidAuthorizationSpecException("Tenant '" + tenant + "' does not belong to customer with alias " + alias);
      }
    }
  }
}
