/*
 * Supplies an ApiOAuthConfiguration to whatever needs connection settings.
 */
package com.branerix.dmp.common.datalake.client;

public interface CredentialsSource
{
    ApiOAuthConfiguration getConfiguration();
}
