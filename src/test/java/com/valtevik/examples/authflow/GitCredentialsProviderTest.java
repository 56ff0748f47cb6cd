/*
 * Checks how GitCredentialsProvider keeps credentials apart by session id and credential type, and
 * which user name and email each stored kind yields through getCredentials. Every credential is
 * stored and read through static calls, so one test can see what another stored. Each test
 * therefore installs a host workspace first and overwrites the entries it asserts on. The
 * enforced-user test shows that the options of the installed workspace can override whatever a
 * session stored.
 */
package com.valtevik.examples.authflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtevik.examples.TestRepos;
import com.valtevik.examples.azure.AzureDevOpsCredentials;
import com.valtevik.examples.bitbucket.BitbucketAccessToken;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.common.Cipher;
import com.valtevik.examples.git.CredentialsSetter;
import com.valtevik.examples.gitlab.GitlabAccessToken;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The user name and email that each stored credential type gives.
 */
class GitCredentialsProviderTest {

  /**
   * Runs before every test and replaces any workspace an earlier test installed with its own
   * options, such as the enforced user, with one that has no options.
   */
  @BeforeEach
  void setUp() {
    TestRepos.installWorkspace(new Properties());
  }

  private static String[] userAndEmail(String sessionId, CredentialTypes type) {
    CredentialsSetter setter = GitCredentialsProvider.getCredentials(sessionId, type);
    return setter == null ? null : new String[] {setter.getUserName(), setter.getEmail()};
  }

  @Test
  void eachTypeGivesItsUserAndEmail() {
    // Stores one credential of each type under the same session id s, so the assertions below also
    // show that the types are kept side by side rather than overwriting each other.
    GitCredentialsProvider.setUserPass("s", "alice", "pw", "alice@example.com");
    // The assertions expect the user name bob, the token text before the marker, and not the
    // second argument x.
    GitCredentialsProvider.setCredentials("s", CredentialTypes.BITBUCKET, new BitbucketAccessToken("bob<oxy>tok", "x"));
    GitCredentialsProvider.setCredentials("s", CredentialTypes.BITBUCKET_SERVER, new BitbucketServerAccessToken("t", "carol"));
    // For GitLab the assertions expect the fixed user name oauth2 and no email, whatever the token
    // holds.
    GitCredentialsProvider.setCredentials("s", CredentialTypes.GITLAB, new GitlabAccessToken("<oxy>t", null, new Cipher()));
    // GitHub credentials are a bare token string, and the assertions expect that token back both
    // as the access token and as the user name.
    GitCredentialsProvider.setCredentials("s", CredentialTypes.GITHUB, "ghtoken");
    GitCredentialsProvider.setCredentials("s", CredentialTypes.AZURE_DEVOPS,
        new AzureDevOpsCredentials("a", "r", Duration.ofHours(1), "Dan", "dan@example.com"));

    assertEquals("[alice, alice@example.com]", Arrays.toString(userAndEmail("s", CredentialTypes.USERPASS)));
    assertEquals("[bob, null]", Arrays.toString(userAndEmail("s", CredentialTypes.BITBUCKET)));
    assertEquals("[carol, null]", Arrays.toString(userAndEmail("s", CredentialTypes.BITBUCKET_SERVER)));
    assertEquals("[oauth2, null]", Arrays.toString(userAndEmail("s", CredentialTypes.GITLAB)));
    assertEquals("ghtoken", GitCredentialsProvider.getAccessToken("s", CredentialTypes.GITHUB));
    assertEquals("[ghtoken, null]", Arrays.toString(userAndEmail("s", CredentialTypes.GITHUB)));
    assertEquals("[Dan, dan@example.com]", Arrays.toString(userAndEmail("s", CredentialTypes.AZURE_DEVOPS)));

    // With a token that has no marker, the second argument erin becomes the user name, and the
    // earlier Bitbucket entry for the same session is replaced.
    GitCredentialsProvider.setCredentials("s", CredentialTypes.BITBUCKET, new BitbucketAccessToken("tok", "erin"));
    assertEquals("[erin, null]", Arrays.toString(userAndEmail("s", CredentialTypes.BITBUCKET)));
    // GitLab enterprise was never stored and session other was never used, so both lookups give
    // null instead of falling back to another type or session.
    assertNull(userAndEmail("s", CredentialTypes.GITLAB_E));
    assertNull(userAndEmail("other", CredentialTypes.USERPASS));
  }

  @Test
  void invalidateSessionRemovesOnlyItsType() {
    // No email is given here, and the test only reads back the user name.
    GitCredentialsProvider.setUserPass("s", "alice", "pw", null);
    GitCredentialsProvider.setCredentials("s", CredentialTypes.GITHUB, "ghtoken");
    // Invalidating one type must leave the session's other types in place, so user/password still
    // answers with alice.
    GitCredentialsProvider.invalidateSession("s", CredentialTypes.GITHUB);
    assertNull(GitCredentialsProvider.getCredentials("s", CredentialTypes.GITHUB));
    assertEquals("alice", GitCredentialsProvider.getCredentials("s", CredentialTypes.USERPASS).getUserName());
  }

  @Test
  void newEnterpriseUrlDropsOnlyTheEnterpriseApiVersion() {
    // Both versions are set first so that the test can show the URL change clears only the
    // enterprise one to null, while the public version 4 stays.
    GitCredentialsProvider.setGitlabApiVersion(4);
    GitCredentialsProvider.setGitlabEnterpriseApiVersion(3);
    GitCredentialsProvider.setGitlabEnterpriseApiUrl("https://git.example.com/");
    assertNull(GitCredentialsProvider.getGitlabEnterpriseApiVersion());
    assertEquals(4, GitCredentialsProvider.getGitlabApiVersion());
  }

  @Test
  void enforcedUserWinsOverTheSession() {
    Properties options = new Properties();
    // The git.enforced_user and git.enforced_mail options must override what the session stored.
    options.setProperty("git.enforced_user", "robot");
    options.setProperty("git.enforced_mail", "robot@example.com");
    TestRepos.installWorkspace(options);
    GitCredentialsProvider.setUserPass("s", "alice", "pw", "alice@example.com");
    assertEquals("[robot, robot@example.com]", Arrays.toString(userAndEmail("s", CredentialTypes.USERPASS)));
    // The session id none has nothing stored, yet the enforced identity is still returned instead
    // of null.
    assertEquals("[robot, robot@example.com]", Arrays.toString(userAndEmail("none", CredentialTypes.USERPASS)));
  }
}
