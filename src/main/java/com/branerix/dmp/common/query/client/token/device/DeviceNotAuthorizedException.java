/*
 * Authentication failure whose message tells the user the exact authorize_device command, with the
 * device token id quoted inside it.
 */
package com.branerix.dmp.common.query.client.token.device;

import com.branerix.dmp.common.query.client.QueryClientAuthenticationException;

public class DeviceNotAuthorizedException extends QueryClientAuthenticationException
{

	/**
	 * Constructor.
	 *
	 * @param tokenId Device token id.
	 */
	public DeviceNotAuthorizedException( String tokenId )
	{
		super( "Authorize device by running \"exec authorize_device('" + tokenId + "')\" in the COMPASS UI." );
	}
}
