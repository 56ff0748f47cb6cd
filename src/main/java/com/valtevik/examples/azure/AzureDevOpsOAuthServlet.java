/*
 * Serves the Azure DevOps OAuth callback at the azure-oauth path. It gives the generic Git OAuth
 * servlet an Azure dispatcher, and that dispatcher's service is the AzureDevOpsOAuthService
 * injected from the plugin context.
 */
package com.valtevik.examples.azure;

import com.valtevik.examples.authflow.GitOauthServlet;
import com.valtevik.examples.oauther.OAuthService;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.exml.plugin.PluginContext;

public class AzureDevOpsOAuthServlet extends GitOauthServlet<AzureDevOpsCredentials> {
  public static final String PATH = "azure-oauth";
  
  @PluginContext
  private AzureDevOpsOAuthService azureDevOpsOAuthService;
  
  @Override
  public void init() throws ServletException {
    dispatcher = new AzureDevOpsOauthDispatcher() {
      @Override
      protected OAuthService<AzureDevOpsCredentials> getOAuthService() { //NOSONAR
        return azureDevOpsOAuthService;
      }
    };
    // The dispatcher is assigned first so that it is already in place when super.init() runs.
    super.init();
  }

  @Override
  public String getPath() {
    return PATH;
  }
}
