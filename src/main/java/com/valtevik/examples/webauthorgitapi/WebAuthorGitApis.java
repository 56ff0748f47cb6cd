/*
 * Picks and builds a repository access object for a credential type and context id. Each builder
 * fetches what it needs from GitCredentialsProvider, which may be an access token, a
 * CredentialsSetter or both. It then passes each of them to ensureAuthenticated, which throws a
 * login-required exception on null, before constructing the client. Git-protocol clients are
 * GitAccess instances built from RESTGitAccess's shared repository provider and merger plus the
 * credentials. Bitbucket and GitLab clients wrap such a GitAccess together with their token.
 */
package com.valtevik.examples.webauthorgitapi;

import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.bitbucket.BitbucketAccessToken;
import com.valtevik.examples.bitbucket.BitbucketApi;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.bitbucketserver.BitbucketServerApi;
import com.valtevik.examples.git.CredentialsSetter;
import com.valtevik.examples.git.GitAccess;
import com.valtevik.examples.git.RESTGitAccess;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.github.apiclient.GitHubV3Api;
import com.valtevik.examples.gitlab.GitlabAccessToken;
import com.valtevik.examples.gitlab.GitlabApi;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;

public class WebAuthorGitApis {
  /**
   * Private constructor: the class only offers static factories.
   */
  private WebAuthorGitApis() {}
  
	/**
	 * Factory method for creating a {@link WebAuthorGitReadApi} instance.
	 * 
	 * @param contextId
	 *          The current context id.
	 * 
	 * @param type
	 *          The token type such as GITHUB, GITLAB, BITBUCKET, etc.
	 * 
	 * @return API for accessing a Git repository.
	 * 
	 * @throws UserActionRequiredException when user is not yet logged into that type of credentials. 
	 */
  public static WebAuthorGitReadApi create(String contextId, CredentialTypes type) throws UserActionRequiredException {
    // A null type throws NullPointerException from the enum switch. Any type not listed falls to
    // the username/password GitAccess.
    switch (type) {
      case GITHUB:
        return createGitHubApi(contextId);
      case BITBUCKET:
        return createBitbucketApi(contextId);
      case BITBUCKET_SERVER:
        return createBitbucketServerApi(contextId);
      case GITLAB:
        return createGitlabApi(contextId, false);
      // GITLAB_E selects the on-premise GitLab variant through the boolean flag.
      case GITLAB_E:
        return createGitlabApi(contextId, true);
      case AZURE_DEVOPS:
        return createAzureDevOpsApi(contextId);
      default:
        return createGenericGitApi(contextId);
    }
  }
	
  public static GitHubV3Api createGitHubApi(String contextId) throws UserActionRequiredException {
    final String gitHubApiUrl = GitCredentialsProvider.getGitHubApiUrl();
    // GitHub's token comes back as an Object and is used as a plain string together with the
    // configured API URL.
    String accessTokenStr = (String) GitCredentialsProvider.getAccessToken(contextId, CredentialTypes.GITHUB);
    ensureAuthenticated(accessTokenStr);
    return new GitHubV3Api(gitHubApiUrl, accessTokenStr);
  }
	
  public static BitbucketApi createBitbucketApi(String contextId) throws UserActionRequiredException {
	  // Bitbucket needs both a token and a CredentialsSetter. The setter goes to the inner
	  // GitAccess, and the client is built only if both are present.
	  BitbucketAccessToken accessToken = (BitbucketAccessToken) GitCredentialsProvider.getAccessToken(contextId, CredentialTypes.BITBUCKET);
    ensureAuthenticated(accessToken);
    CredentialsSetter credentialsSetter = GitCredentialsProvider.getCredentials(contextId, CredentialTypes.BITBUCKET);
    ensureAuthenticated(credentialsSetter);
    return new BitbucketApi(contextId, accessToken, new GitAccess(RESTGitAccess.repositoryProvider, RESTGitAccess.merger, credentialsSetter));
  }

  /**
   * The session id is passed to the provider in the same place other builders pass a context id.
   */
  public static BitbucketServerApi createBitbucketServerApi(String sessionId) throws UserActionRequiredException {
  	BitbucketServerAccessToken accessToken = (BitbucketServerAccessToken) GitCredentialsProvider.getAccessToken(sessionId,
        CredentialTypes.BITBUCKET_SERVER);
    ensureAuthenticated(accessToken);
    // Only the token is needed here; no GitAccess is created.
    return new BitbucketServerApi(accessToken);
  }

  public static GitlabApi createGitlabApi(String contextId, boolean isOnPremise) throws UserActionRequiredException {
    // The flag picks both the credential type and the API URL prefix, so on-premise and hosted
    // GitLab logins are looked up separately.
    CredentialTypes credentialsType = isOnPremise ? CredentialTypes.GITLAB_E : CredentialTypes.GITLAB;
    GitlabAccessToken gitlabAccessToken = (GitlabAccessToken) GitCredentialsProvider.getAccessToken(contextId, credentialsType);
    // On-premise uses the configured enterprise API URL, and hosted uses the provider's fixed
    // GITLAB_API_URL.
    String resourceUrlPrefix = isOnPremise ? GitCredentialsProvider.getGitlabEnterpriseApiUrl() : GitCredentialsProvider.GITLAB_API_URL;
    // Token and URL are fetched first, but a null token still throws here before the credentials
    // lookup and construction.
    ensureAuthenticated(gitlabAccessToken);
    CredentialsSetter credentialsSetter = GitCredentialsProvider.getCredentials(contextId, credentialsType);
    ensureAuthenticated(credentialsSetter);
    return new GitlabApi(isOnPremise, resourceUrlPrefix, new GitAccess(RESTGitAccess.repositoryProvider, RESTGitAccess.merger, credentialsSetter), contextId);
  }

  public static GitAccess createGenericGitApi(String contextId) throws UserActionRequiredException {
    // USERPASS credentials back every credential type without a dedicated client.
    CredentialsSetter credentialsSetter = GitCredentialsProvider.getCredentials(contextId, CredentialTypes.USERPASS);
    ensureAuthenticated(credentialsSetter);
    return new GitAccess(RESTGitAccess.repositoryProvider, RESTGitAccess.merger, credentialsSetter);
  }

  private static void ensureAuthenticated(Object authenticatable) throws UserActionRequiredException {
    if (authenticatable == null) {
      // The thrown exception is the one GitUtil builds to signal that the user must log in.
      throw GitUtil.getNotAuthorizedAndNeedLoginEx();
    }
  }

	public static GitAccess createAzureDevOpsApi(String contextId) throws UserActionRequiredException {
		// Same shape as the generic builder, but with credentials stored under AZURE_DEVOPS
		// instead of USERPASS.
		CredentialsSetter credentialsSetter = GitCredentialsProvider.getCredentials(contextId, CredentialTypes.AZURE_DEVOPS);
		ensureAuthenticated(credentialsSetter);
		return new GitAccess(RESTGitAccess.repositoryProvider, RESTGitAccess.merger, credentialsSetter);
	}
}
