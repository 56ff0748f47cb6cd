/*
 * Checks that WebAuthorGitApis.create demands a log-in while a session lacks credentials of the
 * requested type. Once user/password credentials are stored, the API it makes reads a file from a
 * bare repository.
 */
package com.valtevik.examples.webauthorgitapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtevik.examples.TestRepos;
import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;

/**
 * The API that WebAuthorGitApis makes for a session's credentials.
 */
class WebAuthorGitApisTest {

  @TempDir
  Path tmp;

  @Test
  void asksToLogInWithoutCredentialsAndReadsWithThem() throws Exception {
    TestRepos.installWorkspace(new Properties());
    // Each credential type is tried for a session with nothing stored, and each must throw
    // UserActionRequiredException; the type's name labels any failure.
    for (CredentialTypes type : CredentialTypes.values()) {
      assertThrows(UserActionRequiredException.class, () -> WebAuthorGitApis.create("s", type), type.name());
    }

    String uri = TestRepos.createRemote(tmp.resolve("r.git"), Map.of("a.xml", "<a/>"));
    GitCredentialsProvider.setUserPass("s", "alice", "pw", null);
    // The credentials are stored only after the loop, so the earlier failures cannot come from
    // this entry; try-with-resources closes the stream.
    try (InputStream in = WebAuthorGitApis.create("s", CredentialTypes.USERPASS)
        .read(new RepositoryLocation(uri, "main", "a.xml"))) {
      assertEquals("<a/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
