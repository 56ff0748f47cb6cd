package com.valtevik.examples.bitbucketserver;

import com.valtevik.examples.authflow.GitCredentialsProvider;

/**
 * URLs on the configured Bitbucket Server.
 */
public class BitbucketServerUrls {

  private BitbucketServerUrls() {}

  /**
   * @return A URL whose answer names the signed-in user in its X-AUSERNAME header.
   */
  public static String getUserInformationUrl() {
    return GitCredentialsProvider.getBitbucketServerUrl() + "/plugins/servlet/applinks/whoami";
  }
}
