/*
 * Attaches an OAuth bearer token to JGit commands that use HTTP transport, first refreshing the
 * token through AzureDevOpsOAuthService when the credentials report they are near expiration. The
 * user name and email come from the same credentials object.
 */
package com.valtevik.examples.git;

import com.valtevik.examples.azure.AzureDevOpsCredentials;
import com.valtevik.examples.azure.AzureDevOpsOAuthService;

import java.util.Map;

import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.transport.TransportHttp;

/**
 * {@link CredentialsSetter} which sets an Authorization header with a Bearer Token.
 *
 */
public class CredentialsSetterWithBearerToken implements CredentialsSetter{    
    /**
     * Kept as one instance for the setter's lifetime and modified in place on refresh.
     */
    private AzureDevOpsCredentials azureDevOpsCredentials;
    private AzureDevOpsOAuthService azureDevOpsOAuthService;

    /**
     * Constructor.
     * 
     * @param azureDevOpsCredentials The credentials holding the bearer token.
     * @param azureDevOpsOAuthService The service used to refresh the token.
     */
    public CredentialsSetterWithBearerToken(
    		AzureDevOpsCredentials azureDevOpsCredentials,
    		AzureDevOpsOAuthService azureDevOpsOAuthService) {
        this.azureDevOpsCredentials = azureDevOpsCredentials;
        this.azureDevOpsOAuthService = azureDevOpsOAuthService;
    }

    @Override
    public <T extends TransportCommand<?, ?>> T setCredentials(T transportCommand) {
    	// The refresh check runs once per setCredentials call, before the command is configured.
    	if(azureDevOpsCredentials.isNearExpiration()) {
    		AzureDevOpsCredentials credentials = azureDevOpsOAuthService.refreshAccessToken(azureDevOpsCredentials);
    		if(credentials != null) {
    			// A null result leaves the existing credentials unchanged, so the command proceeds
    			// with the current token.
    			azureDevOpsCredentials.update(credentials);
    		}
    		
    	}
        // The callback runs when the transport is opened, so it reads the access token at that
        // time; transports other than TransportHttp get no header.
        transportCommand.setTransportConfigCallback(transport -> {
            if (transport instanceof TransportHttp) {
            	TransportHttp transportHttp = (TransportHttp) transport;
            	transportHttp.setAdditionalHeaders(
            			Map.of("Authorization", "Bearer " + azureDevOpsCredentials.getAccessToken()));
            }
        });
        // The same command is returned so callers can keep chaining its builder methods.
        return transportCommand;
    }
    @Override
    public String getUserName() {
    	return azureDevOpsCredentials.getUsername();
    }

    @Override
    public String getEmail() {
    	return azureDevOpsCredentials.getEmail();
    }
}
