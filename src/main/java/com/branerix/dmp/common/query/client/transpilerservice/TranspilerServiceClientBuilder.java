package com.branerix.dmp.common.query.client.transpilerservice;

import com.branerix.dmp.common.query.client.StsAssumeRoleTokenSupplier;
import com.branerix.dmp.common.query.client.transpilerservice.auth.AuthenticationTokenValidator;
import com.branerix.idl.shaded.com.amazonaws.SdkClientException;
import com.branerix.idl.shaded.com.amazonaws.annotation.NotThreadSafe;
import com.branerix.idl.shaded.com.amazonaws.auth.AWSCredentialsProvider;
import com.branerix.idl.shaded.com.amazonaws.auth.Signer;
import com.branerix.idl.shaded.com.amazonaws.client.AwsSyncClientParams;
import com.branerix.idl.shaded.com.amazonaws.opensdk.internal.config.ApiGatewayClientConfigurationFactory;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.client.SdkSyncClientBuilder;
import com.branerix.idl.shaded.com.amazonaws.regions.DefaultAwsRegionProviderChain;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent builder for {@link TranspilerService}. Use of the builder is preferred
 * over using the constructor of the client class.
 **/
@NotThreadSafe
public final class TranspilerServiceClientBuilder extends
        SdkSyncClientBuilder<TranspilerServiceClientBuilder, TranspilerService> {
    private static final Logger log = LoggerFactory.getLogger(TranspilerServiceClientBuilder.class);

    /**
     * Package-private, so callers reach the builder only through TranspilerService.builder().
     */
    TranspilerServiceClientBuilder() {
        super(new ApiGatewayClientConfigurationFactory());
    }

    /**
     * <p>
     * The AWS account credentials used for IAM authorization.
     * </p>
     *
     * @param iamCredentials
     *        the AWS credentials used for IAM authorization.
     */
    @Override
    public void setIamCredentials(AWSCredentialsProvider iamCredentials) {
        super.setIamCredentials(iamCredentials);
    }

    /**
     * <p>
     * The AWS account credentials used for IAM authorization.
     * </p>
     *
     * @param iamCredentials
     *        the AWS credentials used for IAM authorization.
     * @return Returns a reference to this object so that method calls can be
     *         chained together.
     */
    public TranspilerServiceClientBuilder iamCredentials(AWSCredentialsProvider iamCredentials) {
        setIamCredentials(iamCredentials);
        return this;
    }

    /**
     * <p>
     * The AWS region which the client will interact with.
     * </p>
     *
     * @param iamRegion
     *        the AWS region which the client will interact with.
     */
    @Override
    public void setIamRegion(String iamRegion) {
        super.setIamRegion(iamRegion);
    }

    /**
     * <p>
     * The AWS region which the client will interact with.
     * </p>
     *
     * @param iamRegion
     *        the AWS region which the client will interact with.
     * @return Returns a reference to this object so that method calls can be
     *         chained together.
     */
    public TranspilerServiceClientBuilder iamRegion(String iamRegion) {
        setIamRegion(iamRegion);
        return this;
    }

    /**
     * <p>
     * The signer type used to generate the authorization header.
     * </p>
     *
     * @param requestSigner
     *        the signer type used to generate the authorization header.
     * @return Returns a reference to this object so that method calls can be
     *         chained together.
     */
    public TranspilerServiceClientBuilder signer(AuthenticationTokenValidator requestSigner) {
        // The signer is registered under the AuthenticationTokenValidator type; a request that
        // names another type through signerType is not signed by it.
        return signer(requestSigner, AuthenticationTokenValidator.class);
    }

    /**
     * <p>
     * The signer type used to generate the authorization header.
     * </p>
     *
     * @param requestSigner
     *        the signer type used to generate the authorization header.
     */
    public void setSigner(AuthenticationTokenValidator requestSigner) {
        // Delegates to the fluent form and drops the returned builder.
        signer(requestSigner);
    }

    @Override
    protected TranspilerService build(AwsSyncClientParams params) {
        return new TranspilerServiceClient(params);
    }

    @Override
    protected URI defaultEndpoint() {
        // There is no fallback endpoint, so an endpoint must be set before build or building fails
        // with this exception.
        throw new IllegalStateException("An endpoint must be provided, there is no default.");
    }

    @Override
    protected String defaultRegion() {
        String region;
        try {
            // The region lookup throws SdkClientException when no region can be found, and in that
            // case the fallback supplier is tried.
            region = new DefaultAwsRegionProviderChain().getRegion();
        } catch (SdkClientException ex) {
            region = StsAssumeRoleTokenSupplier.getFallbackRegion();
        }
        // The fallback may also give null; the build then fails here rather than running on
        // without a region.
        if (region == null) {
            throw new SdkClientException("Could not determine the default region.");
        }
        // The log names the provider chain as the source even when the region came from the
        // fallback.
        log.info("Using default region of {} from {}", region, DefaultAwsRegionProviderChain.class.getSimpleName());
        return region;
    }

    @Override
    protected Signer defaultIamSigner() {
        // Used when no signer was set, and gives whatever signer the base builder's factory
        // creates.
        return signerFactory().createSigner();
    }
}
