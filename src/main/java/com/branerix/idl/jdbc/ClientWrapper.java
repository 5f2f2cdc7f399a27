/*
 * Pairs a statement client with a metadata client so both travel as one value; the getters return
 * exactly what the constructor stored.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.MetadataClient;
import com.branerix.dmp.common.query.client.StatementClient;

public class ClientWrapper {
	
	private final StatementClient queryClient;
	private final MetadataClient metadataClient;
	
	public ClientWrapper(StatementClient queryClient, MetadataClient metadataClient) {
		this.queryClient = queryClient;
		this.metadataClient = metadataClient;
	}

	public MetadataClient getMetadataClient() {
		return metadataClient;
	}

	public StatementClient getQueryClient() {
		return queryClient;
	}

}
