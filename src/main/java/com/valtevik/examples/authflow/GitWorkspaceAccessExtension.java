/*
 * Copies the plug-in's settings, each stored under "git." plus a name in the host's options
 * storage, into the static setters of GitCredentialsProvider when the application starts. Next, it
 * adds a sign-in provider for GitLab.com, on-premise GitLab and Azure DevOps, each only when that
 * service's client id was configured. Last, it adds an editing-session listener built on the
 * workspace's session store. The options field links the two methods: option() reads it, so it
 * must be set before the first setting is read.
 */
package com.valtevik.examples.authflow;

import com.valtevik.examples.azure.AzureDevOpsOAuthService;
import com.valtevik.examples.github.hybrid.InMemoryRepositoryCache;
import com.valtevik.examples.gitlab.GitlabCloudOAuthService;
import com.valtevik.examples.gitlab.GitlabEnterpriseOAuthService;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.exml.plugin.PluginContext;
import ro.dalvetec.exml.plugin.WorkspaceAccessPluginExtension;
import ro.dalvetec.exml.workspace.api.PluginWorkspace;
import ro.dalvetec.exml.workspace.api.WSOptionsStorage;

/**
 * Starts the plug-in: reads its settings, adds its sign-in providers and its editing-session
 * listener to the host.
 */
public class GitWorkspaceAccessExtension implements WorkspaceAccessPluginExtension {

  /**
   * GitLab.com OAuth service, shared with its servlet.
   */
  @PluginContext
  private GitlabCloudOAuthService gitlabOAuthService;

  /**
   * On-premise GitLab OAuth service, shared with its servlet.
   */
  @PluginContext
  private GitlabEnterpriseOAuthService gitlabEnterpriseOAuthService;

  /**
   * Azure DevOps OAuth service, shared with its servlet.
   */
  @PluginContext
  private AzureDevOpsOAuthService azureDevOpsOAuthService;

  /**
   * The options storage, while starting.
   */
  private WSOptionsStorage options;

  @Override
  public void applicationStarted(PluginWorkspace pluginWorkspace) {
    // This assignment must come first, since every option() call below reads this field.
    options = pluginWorkspace.getOptionsStorage();
    // Each setting is looked up under "git." plus the name, here "git.gitlab_client_id"; a setting
    // that is absent hands null to its setter.
    GitCredentialsProvider.setGitlabClientId(option("gitlab_client_id"));
    GitCredentialsProvider.setGitlabClientSecret(option("gitlab_client_secret"));
    GitCredentialsProvider.setGitlabRedirectUri(option("gitlab_redirect_uri"));
    GitCredentialsProvider.setGitlabEnterpriseClientId(option("gitlab_enterprise_client_id"));
    GitCredentialsProvider.setGitlabEnterpriseClientSecret(option("gitlab_enterprise_client_secret"));
    GitCredentialsProvider.setGitlabEnterpriseApiUrl(option("gitlab_enterprise_api_url"));
    GitCredentialsProvider.setGitlabEnterpriseRedirectUri(option("gitlab_enterprise_redirect_uri"));
    GitCredentialsProvider.setAzureDevOpsClientId(option("azure_devops_client_id"));
    GitCredentialsProvider.setAzureDevOpsClientSecret(option("azure_devops_client_secret"));
    GitCredentialsProvider.setAzureDevOpsOidcWellKnownUrl(option("azure_devops_oidc_well_known_url"));
    GitCredentialsProvider.setAzureDevOpsRedirectUrl(option("azure_devops_redirect_url"));
    GitCredentialsProvider.setAzureDevOpsAuthzScope(option("azure_devops_authz_scope"));
    GitCredentialsProvider.setBitbucketServerUrl(option("bitbucket_server_url"));
    GitCredentialsProvider.setBitbucketServerConsumerKey(option("bitbucket_server_consumer_key"));
    GitCredentialsProvider.setBitbucketServerPrivateKey(option("bitbucket_server_private_key"));
    GitCredentialsProvider.setGitHubApiUrl(option("github_api_url"));
    GitCredentialsProvider.setGitResolveSubmodules(option("resolve_submodules"));

    // The cast requires the host to pass its web-app workspace; any other workspace type throws
    // ClassCastException here.
    InternalWebappPluginWorkspace workspace = (InternalWebappPluginWorkspace) pluginWorkspace;
    ApplicationAuthenticationManager authenticationManager = workspace.getApplicationAuthenticationManager();
    // The check uses the value read back from GitCredentialsProvider, so leaving out
    // git.gitlab_client_id leaves GitLab.com sign-in unregistered.
    if (GitCredentialsProvider.getGitlabClientId() != null) {
      authenticationManager.addApplicationAuthenticationProvider(gitlabOAuthService.getAuthenticationProvider());
    }
    if (GitCredentialsProvider.getGitlabEnterpriseClientId() != null) {
      authenticationManager.addApplicationAuthenticationProvider(gitlabEnterpriseOAuthService.getAuthenticationProvider());
    }
    // Azure DevOps takes its provider from a getter of its own name rather than
    // getAuthenticationProvider().
    if (GitCredentialsProvider.getAzureDevOpsClientId() != null) {
      authenticationManager.addApplicationAuthenticationProvider(
          azureDevOpsOAuthService.getAzureDevOpsAuthenticationProvider());
    }
    // The listener is added whatever the settings are, even when no sign-in provider was
    // registered.
    workspace.addEditingSessionLifecycleListener(new InMemoryRepositoryCache(workspace.getSessionStore()));
  }

  /**
   * @param name The setting's name.
   * @return The value of the option "git." + name, or null.
   */
  private String option(String name) {
    // The null default makes a missing setting come back as null, which is what the client-id
    // checks above test.
    return options.getOption("git." + name, null);
  }
}
