/*
 * Checks that SubmodulesResolver maps a location under a submodule path of a parent repository to
 * the submodule's own repository, branch and inner path. It learns these from the parent's
 * .gitmodules, read through the read API. Resolution stays off until setGitResolveSubmodules gets
 * on. tearDown sets it back to null because the setting is kept by a static call and would
 * otherwise reach later tests.
 */
package com.valtevik.examples.webauthorgitapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtevik.examples.TestRepos;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Locations inside submodules, read from .gitmodules through GitAccess.
 */
class SubmodulesResolverTest {

  @TempDir
  Path tmp;

  @AfterEach
  void tearDown() {
    GitCredentialsProvider.setGitResolveSubmodules(null);
  }

  @Test
  void resolvesLocationsInsideSubmodulesWhenOn() throws Exception {
    TestRepos.installWorkspace(new Properties());
    GitCredentialsProvider.setUserPass("s", "alice", "pw", null);
    WebAuthorGitReadApi reader = WebAuthorGitApis.createGenericGitApi("s");
    String lib = TestRepos.createRemote(tmp.resolve("lib.git"), Map.of("a.xml", "<a/>"));
    TestRepos.push(lib, "dev", Map.of("b.xml", "<b/>"));
    // The relative url ../lib.git and branch dev make the expected result lib.git in the same
    // folder, on dev.
    String parent = TestRepos.createRemote(tmp.resolve("parent.git"), Map.of(".gitmodules",
        "[submodule \"lib\"]\n\tpath = docs/lib\n\turl = ../lib.git\n\tbranch = dev\n"));
    RepositoryLocation inside = new RepositoryLocation(parent, "main", "docs/lib/x/b.xml");
    RepositoryLocation beside = new RepositoryLocation(parent, "main", "docs/library.xml");
    SubmodulesResolver resolver = new SubmodulesResolver();

    // With resolution off, the location comes back unchanged.
    assertEquals(inside, resolver.resolveSubmodule(inside, reader));
    GitCredentialsProvider.setGitResolveSubmodules("on");
    // docs/lib/x/b.xml loses its docs/lib prefix and becomes x/b.xml in the submodule.
    assertEquals(new RepositoryLocation("file:" + tmp.resolve("lib.git"), "dev", "x/b.xml"),
        resolver.resolveSubmodule(inside, reader));
    // docs/library.xml only shares text with docs/lib, so it is not inside the submodule and stays
    // unchanged.
    assertEquals(beside, resolver.resolveSubmodule(beside, reader));
    // An SSH-form descriptor URL becomes https on the same host and path; the parent's URL here
    // does not change that host.
    assertEquals(new RepositoryLocation("https://example.com/group/ext.git", "main", "ext"),
        resolver.normalizeSubmoduleDescriptor("https://host/group/parent.git",
            new RepositoryLocation("git@example.com:group/ext.git", "main", "ext")));
    // A repository folder that does not exist makes resolution throw UnexpectedException.
    assertThrows(UnexpectedException.class, () -> resolver.resolveSubmodule(
        new RepositoryLocation("file:" + tmp.resolve("missing.git"), "main", "a.xml"), reader));
  }
}
