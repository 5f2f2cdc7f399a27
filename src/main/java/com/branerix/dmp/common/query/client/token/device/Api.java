/*
 * Names the device-token endpoints, each bound to one request template that is built at class load
 * and shared by every caller.
 */
package com.branerix.dmp.common.query.client.token.device;

import com.branerix.dmp.common.oauth.client.OAuthRequestTemplate;

public enum Api
{
	/**
	 * Adds the devicetoken path component and three headers whose values are placeholders named
	 * after HeaderTokens keys, e.g. X-TenantId carries {tenant_id}.
	 */
	GET_DEVICE_TOKEN( new OAuthRequestTemplate().addAdditionalComponent( "devicetoken" ).addHeader( HeaderTokens.Key.TENANT_ID.getHeaderKey(),
		HeaderTokens.Key.TENANT_ID.getPlaceholder() ).addHeader( HeaderTokens.Key.USER_ID.getHeaderKey(),
			HeaderTokens.Key.USER_ID.getPlaceholder() ).addHeader( HeaderTokens.Key.BASE64_ENCODED_DEVICE_INFO.getHeaderKey(),
				HeaderTokens.Key.BASE64_ENCODED_DEVICE_INFO.getPlaceholder() ) ),
	/**
	 * Carries the same three headers as GET_DEVICE_TOKEN plus X-DeviceToken, so this request also
	 * needs the encrypted device token.
	 */
	GET_CONTRACTOR_TOKEN( new OAuthRequestTemplate().addAdditionalComponent( "contractortoken-devicetoken" ).addHeader( HeaderTokens.Key
		.TENANT_ID.getHeaderKey(), HeaderTokens.Key.TENANT_ID.getPlaceholder() ).addHeader( HeaderTokens.Key.USER_ID
			.getHeaderKey(), HeaderTokens.Key.USER_ID.getPlaceholder() ).addHeader( HeaderTokens.Key.BASE64_ENCODED_DEVICE_INFO
				.getHeaderKey(), HeaderTokens.Key.BASE64_ENCODED_DEVICE_INFO.getPlaceholder() ).addHeader( HeaderTokens.Key.ENCRYPTED_DEVICE_TOKEN
					.getHeaderKey(), HeaderTokens.Key.ENCRYPTED_DEVICE_TOKEN.getPlaceholder() ) );

	private final OAuthRequestTemplate template;

	Api( OAuthRequestTemplate template )
	{
		this.template = template;
	}

	public OAuthRequestTemplate getTemplate()
	{
		return template;
	}
}
