package com.valtevik.examples.authflow;

import com.valtevik.examples.azure.AzureDevOpsCredentials;
import com.valtevik.examples.azure.AzureDevOpsOAuthService;
import com.valtevik.examples.bitbucket.BitbucketAccessToken;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.git.CredentialsSetter;
import com.valtevik.examples.git.CredentialsSetterWithBearerToken;
import com.valtevik.examples.git.CredentialsSetterWithUserPass;
import com.valtevik.examples.gitlab.GitlabAccessToken;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The class that provides the functions through which we can register 
 * and retrieve the credentials specific to a {@link CredentialTypes}.
 */
public class GitCredentialsProvider {
  /**
   * Gitlab API URL
   */
  public static final String GITLAB_API_URL = "https://gitlab.com";
  /**
   * The options storage key for user name.
   */
  private static final String GIT_ENFORCED_USER = "git.enforced_user";
  /**
   * The options storage key for the user's password.
   */
  private static final String GIT_ENFORCED_PASS = "git.enforced_pass";
  /**
   * The options storage key for the user's email.
   */
  private static final String GIT_ENFORCED_MAIL = "git.enforced_mail";

  /**
   * Kept as a raw String rather than a boolean, so the caller decides how the option value is
   * read.
   */
  private static String gitGenericDisabled;

  private static String gitResolveSubmodule;

  private static String gitlabClientId;

  private static String gitlabClientSecret;

  /**
   * All members are static, so instances are never needed.
   */
  private GitCredentialsProvider() {}

  /**
   * Stays null until configured, and then isGitlabHybridRetrieveStrategy() returns false.
   */
  private static String gitlabRetrieveStrategy = null;

  private static String gitlabEnterpriseClientId;

  private static String gitlabEnterpriseClientSecret;

  private static String gitlabEnterpriseApiUrl;

  private static String gitlabRedirectUri;

  private static String gitlabEnterpriseRedirectUri;

  private static String gitlabEnterpiseVersion;

  private static String gitlabEnterpriseRetrieveStrategy = null;

  private static String bitbucketClientId;

  private static String bitbucketClientSecret;

  private static String bitbucketRetrieveStrategy = null;

  private static String githubApiUrl = null;

  private static String githubClientId;

  private static String gitHubClientSecret;

  private static String githubRetrieveStrategy = null;
  
  /**
   * Volatile so that a version written by one request thread is seen by the others; null means the
   * version is not known yet.
   */
  private static volatile Integer gitlabApiVersion;
  
  private static volatile Integer gitlabEnterpriseApiVersion;

  private static String bitbucketServerUrl;

  private static String bitbucketServerConsumerKey;

  private static String bitbucketServerPrivateKey;

  private static String bitbucketServerPublicKey;

  private static String bitbucketServerRetrieveStrategy = null;

  private static String azureDevOpsClientId;
  
  private static String azureDevOpsClientSecret;
  
  private static String azureDevOpsOidcWellKnownUrl;
  
  private static String azureDevOpsRedirectUrl;
  private static String azureDevOpsAuthzScope;

  /**
   * The cast assumes the running workspace is a WebappPluginWorkspace; any other workspace fails
   * with a ClassCastException.
   */
  private static SessionStore getSessionStore(){
    WebappPluginWorkspace workspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    return workspace.getSessionStore();
  }

  /**
   * The key is built from the enum name, for example GITLAB gives "git.crdls.GITLAB". Each session
   * therefore holds one slot per type, and setUserPass shares the USERPASS slot with
   * setCredentials.
   */
  private static String getCredentialKey(CredentialTypes type) {
    return "git.crdls." + type.name();
  }

  /**
   * Session entry for USERPASS credentials. The password is kept only in encrypted form and is
   * decrypted when getCredentials builds the setter.
   */
  private static final class UsrPassEmail{
    public String userName;
    public String encryptedPassword;
    public String email;
  }

  /**
   * Get default GitLab client id
   * 
   * @return gitLab client id
   */
  public static String getGitlabClientId() {
    return gitlabClientId;
  }

  /**
   * Returns whether the generic git is disabled
   * 
   * @return whether the generic git is disabled
   */
  public static String isGitGenericDisabled() {
    return gitGenericDisabled;
  }

  /**
   * 
   * @param gitGenericDisabled set generic disabled
   */
  public static void setGitGenericDisabled(String gitGenericDisabled) {
    GitCredentialsProvider.gitGenericDisabled = gitGenericDisabled;
  }

  public static String isGitResolveSubmodules() {
    return gitResolveSubmodule;
  }

  public static void setGitResolveSubmodules(String gitResolveSubmodule) {
    GitCredentialsProvider.gitResolveSubmodule = gitResolveSubmodule;
  }

  /**
   * 
   * @param gitlabClientId set git lab client id
   */
  public static void setGitlabClientId(String gitlabClientId) {
    GitCredentialsProvider.gitlabClientId = gitlabClientId;
  }

  /**
   * Get GitLab client secret
   * 
   * @return gitlab client secret
   */
  public static String getGitlabClientSecret() {
    // The field holds the encrypted form, so every read decrypts it again.
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(gitlabClientSecret);
  }

  /**
   * 
   * @param gitlabClientSecret set GitLab client secret
   */
  public static void setGitlabClientSecret(String gitlabClientSecret) {
    // The parameter is reassigned to its encrypted form before it is stored, so the field never
    // keeps the plain value.
    gitlabClientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(gitlabClientSecret);
    GitCredentialsProvider.gitlabClientSecret = gitlabClientSecret;
  }

  /**
   * 
   * @param gitRetrieveStrategy set the gitlab retrieve strategy
   */
  public static void setGitlabRetrieveStrategy(String gitRetrieveStrategy) {
    gitlabRetrieveStrategy = gitRetrieveStrategy;
  }

  /**
   * 
   * @return the gitlab retrieve strategy
   */
  public static String getGitlabRetrieveStrategy() {
    return gitlabRetrieveStrategy;
  }

  /**
   * 
   * @return is it hybrid or not
   */
  public static boolean isGitlabHybridRetrieveStrategy() {
    // Exact, case-sensitive match on "hybrid"; a null or any other value gives false.
    return "hybrid".equals(gitlabRetrieveStrategy);
  }

  /**
   * 
   * @return the gitlab enterprise client id
   */
  public static String getGitlabEnterpriseClientId() {
    return gitlabEnterpriseClientId;
  }

  /**
   * 
   * @param gitlabEnterpriseClientId set the gitlab enterprise client id
   */
  public static void setGitlabEnterpriseClientId(String gitlabEnterpriseClientId) {
    GitCredentialsProvider.gitlabEnterpriseClientId = gitlabEnterpriseClientId;
  }

  /**
   * 
   * @return the gitlab enterprise secret
   */
  public static String getGitlabEnterpriseClientSecret() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(gitlabEnterpriseClientSecret);
  }

  /**
   * 
   * @param gitlabEnterpriseClientSecret set the gitlab enterprise client secret
   */
  public static void setGitlabEnterpriseClientSecret(String gitlabEnterpriseClientSecret) {
    gitlabEnterpriseClientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(gitlabEnterpriseClientSecret);
    GitCredentialsProvider.gitlabEnterpriseClientSecret = gitlabEnterpriseClientSecret;
  }

  /**
   * 
   * @return the gitlab enterprise api URL
   */
  public static String getGitlabEnterpriseApiUrl() {
    String gitlabEApiUrl = gitlabEnterpriseApiUrl;
    if(gitlabEApiUrl != null && gitlabEApiUrl.endsWith("/")){
      gitlabEApiUrl = gitlabEApiUrl.substring(0, gitlabEApiUrl.length() - 1);
    }
    return gitlabEApiUrl;
  }

  /**
   * 
   * @param gitlabEnterpriseApiUrl API URL
   */
  public static void setGitlabEnterpriseApiUrl(String gitlabEnterpriseApiUrl) {
    GitCredentialsProvider.gitlabEnterpriseApiUrl = gitlabEnterpriseApiUrl;
    
    /* Reset the cached enterprise API version */
    gitlabEnterpriseApiVersion = null;
  }

  /**
   * 
   * @return a custom gitlab redirect URI
   */
  public static String getGitlabRedirectUri() {
    return gitlabRedirectUri;
  }

  /**
   * 
   * @param gitlabRedirectUri set the gitlab redirect URI
   */
  public static void setGitlabRedirectUri(String gitlabRedirectUri) {
    GitCredentialsProvider.gitlabRedirectUri = gitlabRedirectUri;
  }

  /**
   * 
   * @return a custom gitlab enterprise redirect URI
   */
  public static String getGitlabEnterpriseRedirectUri() {
    return gitlabEnterpriseRedirectUri;
  }

  /**
   * 
   * @param gitlabEnterpriseRedirectUri set the gitlab enterprise redirect URI
   */
  public static void setGitlabEnterpriseRedirectUri(String gitlabEnterpriseRedirectUri) {
    GitCredentialsProvider.gitlabEnterpriseRedirectUri = gitlabEnterpriseRedirectUri;
  }

  /**
   * 
   * @return the gitlab enterprise version
   */
  public static String getGitlabEnterpiseVersion() {
    return gitlabEnterpiseVersion;
  }

  /**
   * 
   * @param gitlabEnterpiseVersion set the gitlab enterprise version 
   */
  public static void setGitlabEnterpiseVersion(String gitlabEnterpiseVersion) {
    GitCredentialsProvider.gitlabEnterpiseVersion = gitlabEnterpiseVersion;
  }

  /**
   * 
   * @param gitlabEnterpriseRetrieveStrategy set the retrieve strategy
   */
  public static void setGitlabEnterpriseRetrieveStrategy(String gitlabEnterpriseRetrieveStrategy) {
    GitCredentialsProvider.gitlabEnterpriseRetrieveStrategy = gitlabEnterpriseRetrieveStrategy;
  }

  /**
   * 
   * @return the gitlab enterprise retrieve strategy 
   */
  public static String getGitlabEnterpriseRetrieveStrategy() {
    return gitlabEnterpriseRetrieveStrategy;
  }

  /**
   * 
   * @return is it hybrid or not
   */
  public static boolean isGitlabEnterpriseHybridRetrieveStrategy() {
    return "hybrid".equals(gitlabEnterpriseRetrieveStrategy);
  }

  /**
   * 
   * @return the BitBucket client id
   */
  public static String getBitbucketClientId() {
    return bitbucketClientId;
  }

  /**
   * 
   * @param bitbucketClientId set the BitBucket client id
   */
  public static void setBitbucketClientId(String bitbucketClientId) {
    GitCredentialsProvider.bitbucketClientId = bitbucketClientId;
  }

  /**
   * 
   * @return the BitBucket client secret
   */
  public static String getBitbucketClientSecret() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(bitbucketClientSecret);
  }

  /**
   * 
   * @param bitbucketClientSecret set the Bitbucket client secret
   */
  public static void setBitbucketClientSecret(String bitbucketClientSecret) {
    bitbucketClientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(bitbucketClientSecret);
    GitCredentialsProvider.bitbucketClientSecret = bitbucketClientSecret;
  }
  
  /**
   * 
   * @param bitbucketRetrieveStrategy The retrieve strategy
   */
  public static void setBitbucketRetrieveStrategy(String bitbucketRetrieveStrategy) {
    GitCredentialsProvider.bitbucketRetrieveStrategy = bitbucketRetrieveStrategy;
  }

  /**
   * @return the bitbucket retrieve strategy
   */
  public static String getBitbucketRetrieveStrategy() {
    return bitbucketRetrieveStrategy;
  }

  /**
   * 
   * @return is it hybrid or not
   */
  public static boolean isBitbucketHybridRetrieveStrategy() {
    return "hybrid".equals(bitbucketRetrieveStrategy);
  }

  /**
   * 
   * @return the GitHub API URL
   */
  public static String getGitHubApiUrl() {
    // Same trim as the GitLab enterprise URL: one trailing slash is removed on each read, and a
    // null value is returned as null.
    String ghApiUrl = githubApiUrl;
    if(ghApiUrl != null && ghApiUrl.endsWith("/")){
      ghApiUrl = ghApiUrl.substring(0, ghApiUrl.length() - 1);
    }
    return ghApiUrl;
  }

  /**
   * 
   * @param gitHubApiUrl set the GitHub API URL
   */
  public static void setGitHubApiUrl(String gitHubApiUrl) {
    GitCredentialsProvider.githubApiUrl = gitHubApiUrl;
  }

  /**
   * 
   * @param retrieveStrategy set the retrieve strategy for GitHub
   */
  public static void setGithubRetrieveStrategy(String retrieveStrategy) {
    GitCredentialsProvider.githubRetrieveStrategy = retrieveStrategy;
  }

  

  /**
   * 
   * @return the GitHub retrieve strategy
   */
  public static String getGithubRetrieveStrategy() {
    return githubRetrieveStrategy;
  }

  /**
   * 
   * @return is GitHub hybrid strategy or not
   */
  public static boolean isGithubHybridRetrieveStrategy() {
    return "hybrid".equals(githubRetrieveStrategy);
  }

  /**
   * Get GitHub client id
   * 
   * @return the GitHub client id
   */
  public static String getGitHubClientId() {
    return githubClientId;
  }

  /**
   * 
   * @param gitHubClientId set the GitHub client id
   */
  public static void setGitHubClientId(String gitHubClientId) {
    GitCredentialsProvider.githubClientId = gitHubClientId;
  }

  /**
   * Get GitHub client secret
   * @return the GitHub client secret
   */
  public static String getGitHubClientSecret() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(gitHubClientSecret);
  }

  /**
   * 
   * @param gitHubClientSecret set the GitHub client secret
   */
  public static void setGitHubClientSecret(String gitHubClientSecret) {
    gitHubClientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(gitHubClientSecret);
    GitCredentialsProvider.gitHubClientSecret = gitHubClientSecret;
  }

  

  /**
   * Get the bitbucket Server url
   * @return the bitbucket server url
   */
  public static String getBitbucketServerUrl() {
    return bitbucketServerUrl;
  }

  /**
   * 
   * @param bitbucketServerUrl Set the bitbucket server URL
   */
  public static void setBitbucketServerUrl(String bitbucketServerUrl) {
   
    // Unlike the GitHub and GitLab URLs, this one is trimmed once at write time, so the getter
    // returns the stored value as it is.
    if(bitbucketServerUrl != null && bitbucketServerUrl.endsWith("/")){
      // remove the trailing slash from the url
      bitbucketServerUrl = bitbucketServerUrl.substring(0, bitbucketServerUrl.length() - 1);
    }

    GitCredentialsProvider.bitbucketServerUrl = bitbucketServerUrl;
  }

  

  /**
   * 
   * @return the bitbucket server Consumer key
   */
  public static String getBitbucketServerConsumerKey() {
    return bitbucketServerConsumerKey;
  }

  /**
   * 
   * @param bitbucketServerConsumerKey the BitBucket server consumer key
   */
  public static void setBitbucketServerConsumerKey(String bitbucketServerConsumerKey) {
    GitCredentialsProvider.bitbucketServerConsumerKey = bitbucketServerConsumerKey;
  }

  /**
   * 
   * @return the bitbucket server private key
   */
  public static String getBitbucketServerPrivateKey() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(bitbucketServerPrivateKey);
  }

  /**
   * 
   * @param bitbucketServerPrivateKey the BitBucket server private key
   */
  public static void setBitbucketServerPrivateKey(String bitbucketServerPrivateKey) {
    bitbucketServerPrivateKey = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(bitbucketServerPrivateKey);
    GitCredentialsProvider.bitbucketServerPrivateKey = bitbucketServerPrivateKey;
  }

  /**
   * 
   * @return the BitBucket server public key
   */
  public static String getBitbucketServerPublicKey() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(bitbucketServerPublicKey);
  }

  /**
   * 
   * @param bitbucketServerPublicKey the BitBucket server public key
   */
  public static void setBitbucketServerPublicKey(String bitbucketServerPublicKey) {
    bitbucketServerPublicKey = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(bitbucketServerPublicKey);
    GitCredentialsProvider.bitbucketServerPublicKey = bitbucketServerPublicKey;
  }

  /**
   * 
   * @param bitbucketServerRetrieveStrategy the BitBucket server retrieve strategy
   */
  public static void setBitbucketServerRetrieveStrategy(String bitbucketServerRetrieveStrategy) {
    GitCredentialsProvider.bitbucketServerRetrieveStrategy = bitbucketServerRetrieveStrategy;
  }

  /**
   * 
   * @return the bitbucket server retrieve strategy
   */
  public static String getBitbucketServerRetrieveStrategy() {
    return bitbucketServerRetrieveStrategy;
  }

  /**
   * 
   * @return is Bitbucket server hybrid retrieve strategy or not
   */
  public static boolean isBitbucketServerHybridRetrieveStrategy() {
    return "hybrid".equals(bitbucketServerRetrieveStrategy);
  }
  
  /*
   * Azure DevOps OAuth params
   */
  
  public static String getAzureDevOpsClientId() {
    return azureDevOpsClientId;
  }

  public static void setAzureDevOpsClientId(String azureDevOpsClientId) {
    GitCredentialsProvider.azureDevOpsClientId = azureDevOpsClientId;
  }
  
  public static String getAzureDevOpsClientSecret() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
        .decrypt(azureDevOpsClientSecret);
  }

  public static void setAzureDevOpsClientSecret(String azureDevOpsClientSecret) {
    azureDevOpsClientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(azureDevOpsClientSecret);
    GitCredentialsProvider.azureDevOpsClientSecret = azureDevOpsClientSecret;
  }
  
  public static String getAzureDevOpsOidcWellKnownUrl() {
    return azureDevOpsOidcWellKnownUrl;
  }

  public static void setAzureDevOpsOidcWellKnownUrl(String azureDevOpsOidcWellKnownUrl) {
    GitCredentialsProvider.azureDevOpsOidcWellKnownUrl = azureDevOpsOidcWellKnownUrl;
  }
  
  public static String getAzureDevOpsRedirectUrl() {
    return azureDevOpsRedirectUrl;
  }

  public static void setAzureDevOpsRedirectUrl(String azureDevOpsRedirectUrl) {
    GitCredentialsProvider.azureDevOpsRedirectUrl = azureDevOpsRedirectUrl;
  }
  
  public static String getAzureDevOpsAuthzScope() {
    return azureDevOpsAuthzScope;
  }

  public static void setAzureDevOpsAuthzScope(String azureDevOpsAuthzScope) {
    GitCredentialsProvider.azureDevOpsAuthzScope = azureDevOpsAuthzScope;
  }

  /**
   * 
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param crdlType the OxyGen credential type
   * @return return the access token or null if user credentials for the type are not registered
   */
  public static Object getAccessToken(String sessionId, CredentialTypes crdlType){
    // Plain strings are stored encrypted by setCredentials, so only String values are decrypted
    // here. Token objects are returned exactly as they were stored.
    Object token = getSessionStore().get(sessionId, getCredentialKey(crdlType));
    if(token != null && token instanceof String){
      token = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt((String)token);
    }
    return token;
  }

  /**
   * 
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param credentialType the OxyGen credential type
   * @return Return the credentials specific for the requested provider.
   */
  public static CredentialsSetter getCredentials(String sessionId, CredentialTypes credentialType){
    
    if( credentialType == CredentialTypes.USERPASS){
      // An enforced user in the options storage overrides whatever this session holds for
      // USERPASS. The password and email options may be null.
      String gitEnforcedUser = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(GIT_ENFORCED_USER, null);
      if(gitEnforcedUser != null){
        // if we have an enforced user, we will return the user and password and forget about the session credentials
        String gitEnforcedPass = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(GIT_ENFORCED_PASS, null);
        String gitEnforcedEmail = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(GIT_ENFORCED_MAIL, null);
        return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(gitEnforcedUser, gitEnforcedPass, gitEnforcedEmail));
      }
    } 
    
    // that means we can have credentials to return
    String testsTokenIdentifier = "<oxy>";
    
    // The object type depends on the credential type. The casts below assume whatever
    // setCredentials or setUserPass stored under this key, and a different type fails with a
    // ClassCastException.
    Object creds = getSessionStore().get(sessionId, getCredentialKey(credentialType));
    switch(credentialType){
      case USERPASS:{
        // Stored by setUserPass; the password was encrypted there and is decrypted here.
        UsrPassEmail usrPassEmail = (UsrPassEmail)creds;
        if(usrPassEmail != null){
          return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(usrPassEmail.userName, PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(usrPassEmail.encryptedPassword), usrPassEmail.email));
        }
      }break;
      case BITBUCKET:{
        // return the user and access token 
        BitbucketAccessToken bbToken = (BitbucketAccessToken)creds;
        if(bbToken != null){
          String accessToken = bbToken.getAccessToken();
          // A token containing the marker carries both the user and the token. For example,
          // "user<oxy>tok" splits into the user name "user" and the password "tok".
          if(accessToken.contains(testsTokenIdentifier)){
            // the token holds the user and the token separated by the tests identifier
            String[] usrToken = accessToken.split(testsTokenIdentifier);
            // Bitbucket credentials carry no email.
            return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(usrToken[0], usrToken[1], null));
          } else {
            // Otherwise the Bitbucket user name and the access token are used as the user and
            // password.
            return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(bbToken.getUsername(), bbToken.getAccessToken(), null));
          }
        }
      }break;
      // Bitbucket Server tokens are used as the password for the stored user name, with no email.
      case BITBUCKET_SERVER:{
        BitbucketServerAccessToken bbsvToken = (BitbucketServerAccessToken)creds;
        if(bbsvToken != null){
          String username = bbsvToken.getUserName();
          String accessToken = bbsvToken.getAccessToken();
          return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(username, accessToken, null));
        }
      }break;
      case GITLAB:
      case GITLAB_E:
      {
        GitlabAccessToken glToken = (GitlabAccessToken)creds;
        if(glToken != null){
          String accessToken = glToken.getAccessToken();
          // A leading marker is stripped, so "<oxy>tok" becomes "tok"; a marker anywhere else is
          // left in place.
          if(accessToken.startsWith(testsTokenIdentifier)){
            accessToken = accessToken.substring(testsTokenIdentifier.length());
          }
          // GitLab tokens, both cloud and enterprise, are sent as the password under the fixed
          // user name "oauth2".
          return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider("oauth2", accessToken, null));
        }
      }break;
      case AZURE_DEVOPS:{
        AzureDevOpsCredentials azureDevOpsCredentials = (AzureDevOpsCredentials) creds;
        if(azureDevOpsCredentials != null){
          // Azure DevOps uses a bearer-token setter instead of user/password and passes the shared
          // OAuth service along with the stored credentials.
          return new CredentialsSetterWithBearerToken(azureDevOpsCredentials, AzureDevOpsOAuthService.INSTANCE);
        }
      }break;
      // Other types are stored as plain strings that setCredentials encrypted. The decrypted token
      // becomes the user name with an empty password.
      default:{
        String accessToken = (String)creds;
        if(accessToken != null){
          accessToken = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(accessToken);
          return new CredentialsSetterWithUserPass(new UserPassEmailCredentialsProvider(accessToken, "", null));
        }
      }break;
    }
    
    // Reached when nothing is stored for this session and type, including USERPASS when no user is
    // enforced.
    return null;
  }

  /**
   * 
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param crdlType the OxyGen credential type
   * @return whether we can serve requests for the provided session and credential type.
   */
  public static boolean sessionContainsCredentials(String sessionId, CredentialTypes crdlType){
    // True for any stored entry of this type, whatever its class. An enforced user is not
    // considered here.
    return getSessionStore().get(sessionId, getCredentialKey(crdlType)) != null;
  }

  /**
   * 
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param credentialType the OxyGen credential type
   * @return whether the user is enforced or not.
   */
  public static boolean userIsEnforced(String sessionId, CredentialTypes credentialType) {
    boolean userIsEnforced = false;
    // Only USERPASS can be enforced; sessionId plays no part in the result.
    if(credentialType == CredentialTypes.USERPASS){
      String gitEnforcedUser = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(GIT_ENFORCED_USER, null);
      if(gitEnforcedUser != null){
        userIsEnforced = true;
      }
    }
    return userIsEnforced;
  }

  /**
   * Store the credentials for the current session.
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param crdlType the credential type we are storing
   * @param creds the credentials for the requested type. It is expected to be an oauth token or user pass wrapper.
   */
  public static void setCredentials(String sessionId, CredentialTypes crdlType, Object creds){
    // A null value removes the entry rather than storing null.
    if(creds != null){
      // Only strings are encrypted before storing, and getAccessToken decrypts only strings. Other
      // objects are stored as they are.
      if (creds instanceof String) {
        creds = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt((String) creds);
      }
      getSessionStore().put(sessionId, getCredentialKey(crdlType), creds);
    } else {
      getSessionStore().remove(sessionId, getCredentialKey(crdlType));
    }
  }

  /**
   * Stores the user name, the (non-encrypted) password and the user's email.
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param userName the user name
   * @param password the user's password
   * @param email the user's email.
   */
  public static void setUserPass(String sessionId, String userName, String password, String email){
    UsrPassEmail usrPassEmail = new UsrPassEmail();
    usrPassEmail.userName = userName;
    // The plain password is never put in the session store; only its encrypted form is kept.
    usrPassEmail.encryptedPassword = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(password);
    usrPassEmail.email = email;
    getSessionStore().put(sessionId, getCredentialKey(CredentialTypes.USERPASS), usrPassEmail);
  }

  /**
   * Trigger the session invalidation.
   * 
   * @param sessionId the OxyGen session identifier, see {@link SessionStore}
   * @param credentialType the OxyGen credential type
   */
  public static void invalidateSession(String sessionId, CredentialTypes credentialType) {
    // Removes only the entry for this credential type; other types stored for the same session
    // stay in place.
    getSessionStore().remove(sessionId, getCredentialKey(credentialType));
  }

  /**
   * Invalidates all the sessions.
   */
  public static void invalidateAll(){
    // Clears every session in the store, not just the current one.
    getSessionStore().invalidateAll();
  }
  
  /**
   * Gets the GitLab Service api version number
   * @return the api version number, or <code>null</code> if it is not set
   */
  public static Integer getGitlabApiVersion() {
    return gitlabApiVersion;
  }
  
  /**
   * Set the GitLab API version number
   * @param apiVersion the api version number
   */
  public static void setGitlabApiVersion(Integer apiVersion) {
    gitlabApiVersion = apiVersion;
  }
  
  /**
   * Gets the GitLab enterprise api version number
   * @return the api version number, or <code>null</code> if it is not set
   */
  public static Integer getGitlabEnterpriseApiVersion() {
    return gitlabEnterpriseApiVersion;
  }
  
  /**
   * Set the GitLab enterprise API version number
   * @param apiVersion the api version number
   */
  public static void setGitlabEnterpriseApiVersion(Integer apiVersion) {
    gitlabEnterpriseApiVersion = apiVersion;
  }

  /**
   * 
   * @return true if enforced credentials are used
   */
  public static boolean isUsingEnforcedCredentials() {
    // Same option check as userIsEnforced, but independent of any session or credential type.
    String gitEnforcedUser = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(GIT_ENFORCED_USER, null);
    if (gitEnforcedUser != null) {
      return true;
    } else {
      return false;
    }
  }
}
