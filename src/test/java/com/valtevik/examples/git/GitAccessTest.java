/*
 * Exercises GitAccess against bare repositories in a JUnit temporary folder, reached by file:
 * URIs. User/password credentials are stored for the session before the API is made. Every test
 * starts from main holding doc.xml and two topic files, plus a dev branch. TestRepos.push commits
 * as another user to create competing changes, and TestRepos.remoteContent reads what actually
 * landed on the remote. The tests cover reading, path checks, history lookups, single-file writes,
 * commits with merge offers, multi-document commits and branch creation.
 */
package com.valtevik.examples.git;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.examples.TestRepos;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.webauthorgitapi.DocumentToCommit;
import com.valtevik.examples.webauthorgitapi.GitDocumentInfo;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApis;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.FailCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.MergeCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.OkCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResultMerge;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResultOK;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Git jobs through GitAccess, as WebAuthorGitApis makes it for user/password credentials, on
 * repositories in a temporary folder.
 */
class GitAccessTest {

  /**
   * JUnit gives each test a new folder, so every test gets fresh repositories.
   */
  @TempDir
  Path tmp;

  private String uri;

  private GitAccess git;

  @BeforeEach
  void setUp() throws Exception {
    TestRepos.installWorkspace(new Properties());
    // The credentials are stored under session, the same id the API is then created for.
    GitCredentialsProvider.setUserPass("session", "alice", "secret", "alice@example.com");
    git = WebAuthorGitApis.createGenericGitApi("session");
    uri = TestRepos.createRemote(tmp.resolve("remote.git"),
        Map.of("doc.xml", "<a/>\n", "topics/t1.xml", "<t1/>\n", "topics/t2.xml", "<t2/>\n"));
    // TestRepos.push finds no origin/dev and so starts dev from an empty tree; dev therefore holds
    // only dev.xml.
    TestRepos.push(uri, "dev", Map.of("dev.xml", "<dev/>\n"));
  }

  /**
   * Reads the stream fully as UTF-8 and closes it even when reading fails.
   */
  private static String text(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void readsBranchesFilesAndDocuments() throws Exception {
    // The branches are expected in the order dev, main.
    assertEquals(List.of("dev", "main"), git.listBranches(uri));
    assertEquals("<dev/>\n", text(git.read(new RepositoryLocation(uri, "dev", "dev.xml"))));

    // Another user's commit moves main, so the document must report that commit's SHA and the new
    // content.
    String commit = TestRepos.push(uri, "main", Map.of("doc.xml", "<b/>\n"));
    GitDocumentInfo doc = git.getDocument(new RepositoryLocation(uri, "main", "doc.xml"));
    assertEquals("<b/>\n", doc.getContent());
    assertEquals(commit, doc.getCommitSha());
    // The file SHA must equal toGithubSha1 of the same text, so both must hash the content the
    // same way.
    assertEquals(git.toGithubSha1("<b/>\n"), doc.getFileSha());
    // dev.xml exists only on dev, so asking for it on main throws NotFoundException.
    assertThrows(NotFoundException.class, () -> git.getDocument(new RepositoryLocation(uri, "main", "dev.xml")));

    // Only the names are compared, and they are sorted first so the check does not depend on the
    // order listFiles returns.
    String[] names = Arrays.stream(git.listFiles(new RepositoryLocation(uri, "main", "topics")))
        .map(File::getName).sorted().toArray(String[]::new);
    assertArrayEquals(new String[] {"t1.xml", "t2.xml"}, names);
  }

  @Test
  void refusesPathsLeadingOutOfTheRepository() {
    // A path that climbs past the repository root with .. must fail instead of reading a file of
    // the machine.
    assertThrows(RuntimeException.class,
        () -> git.read(new RepositoryLocation(uri, "main", "../../../../../../../../../etc/hostname")));
  }

  @Test
  void readsContentAtCommitOrAtCreation() throws Exception {
    RepositoryLocation doc = new RepositoryLocation(uri, "main", "doc.xml");
    // Taken before any further commit, so the creation SHA is main's initial commit.
    String first = git.getShaOfCommitThatCreatedDocument(doc);
    String second = TestRepos.push(uri, "main", Map.of("doc.xml", "<b/>\n"));
    TestRepos.push(uri, "main", Map.of("doc.xml", "<c/>\n"));

    assertEquals("<b/>\n", git.getContentAtCommitOrContentAtCreation(doc, second, "UTF-8"));
    // A second identical call must give the same answer as the first.
    assertEquals("<b/>\n", git.getContentAtCommitOrContentAtCreation(doc, second, "UTF-8"));
    // A SHA that names no commit falls back to the content at creation, <a/>, not to the latest
    // content <c/>.
    assertEquals("<a/>\n", git.getContentAtCommitOrContentAtCreation(doc,
        "0123456789012345678901234567890123456789", "UTF-8"));
    // Later commits must not change which commit counts as the creation.
    assertEquals(first, git.getShaOfCommitThatCreatedDocument(doc));
  }

  @Test
  void writeFilePushesACommit() throws Exception {
    CommitResultOK result = (CommitResultOK) git.writeFile(new RepositoryLocation(uri, "main", "new.xml"), "main",
        "<new/>".getBytes(StandardCharsets.UTF_8), "add");
    // The remote is read back to show that the commit was pushed, not only made locally.
    assertEquals("<new/>", TestRepos.remoteContent(uri, "main", "new.xml"));
    assertEquals(git.toGithubSha1("<new/>"), result.getFileSha());
  }

  @Test
  void commitFilePushesOrOffersTheMerge() throws Exception {
    RepositoryLocation location = new RepositoryLocation(uri, "main", "doc.xml");
    GitDocumentInfo read = git.getDocument(location);
    // The file SHA and content just read match the remote, so the commit is pushed directly and
    // CommitResultOK comes back.
    assertInstanceOf(CommitResultOK.class, git.commitFile(location, "main", "<a/>\n<mine/>\n", "edit", "alice",
        null, read.getFileSha(), read.getContent()));
    assertEquals("<a/>\n<mine/>\n", TestRepos.remoteContent(uri, "main", "doc.xml"));

    GitDocumentInfo reread = git.getDocument(location);
    // Another user prepends <theirs/> after the reread, so the next commit is based on a stale
    // file SHA.
    TestRepos.push(uri, "main", Map.of("doc.xml", "<theirs/>\n<a/>\n<mine/>\n"));
    // The stale commit is not pushed; instead a merge of the reread content, the remote content
    // and this edit is offered, and it keeps both additions.
    CommitResultMerge merge = (CommitResultMerge) git.commitFile(location, "main", "<a/>\n<mine/>\n<more/>\n",
        "edit", "alice", null, reread.getFileSha(), reread.getContent());
    assertEquals("<theirs/>\n<a/>\n<mine/>\n<more/>\n", merge.getMergeResult().getMergedContent());
    // The remote still holds the other user's version, because an offered merge pushes nothing.
    assertEquals("<theirs/>\n<a/>\n<mine/>\n", TestRepos.remoteContent(uri, "main", "doc.xml"));
  }

  @Test
  void commitDocumentsPushesOneCommitOrAsksForAMerge() throws Exception {
    // head is the base commit that all later multi-document commits claim.
    String head = git.getDocument(new RepositoryLocation(uri, "main", "doc.xml")).getCommitSha();
    List<DocumentToCommit> documents = List.of(
        new DocumentToCommit(new RepositoryLocation(uri, "main", "doc.xml"), "<x/>".getBytes(StandardCharsets.UTF_8)),
        new DocumentToCommit(new RepositoryLocation(uri, "main", "topics/t1.xml"), "<y/>".getBytes(StandardCharsets.UTF_8)));
    // Both files are committed and pushed together, and the result reports the new commit SHA.
    OkCommitOperationResult ok = (OkCommitOperationResult) git.commitDocuments(documents, uri, "main", head, "both", false);
    assertEquals("<x/>", TestRepos.remoteContent(uri, "main", "doc.xml"));
    assertEquals("<y/>", TestRepos.remoteContent(uri, "main", "topics/t1.xml"));

    // Reusing the old head is now stale, so a merge is asked for, and the latest remote SHA
    // reported is the commit just pushed.
    MergeCommitOperationResult merge =
        (MergeCommitOperationResult) git.commitDocuments(documents, uri, "main", head, "again", false);
    assertEquals(ok.getCommitSha(), merge.getLatestSha());
    // With the force flag true, the stale base does not stop the commit.
    assertInstanceOf(OkCommitOperationResult.class, git.commitDocuments(documents, uri, "main", head, "forced", true));
    FailCommitOperationResult missing =
        (FailCommitOperationResult) git.commitDocuments(documents, uri, "missing", head, "none", false);
    // String.valueOf turns a null message into text, so a missing message fails the assertion
    // instead of throwing.
    assertTrue(String.valueOf(missing.getMessage()).contains("missing"), missing.getMessage());
  }

  @Test
  void createsBranchesFromTheRepositoryAndFromAFork() throws Exception {
    // The new branch starts from dev of the same repository, so it holds dev.xml.
    git.createBranch(uri, "feature", uri, "dev");
    assertEquals("<dev/>\n", TestRepos.remoteContent(uri, "feature", "dev.xml"));

    // A second bare repository serves as the fork, and its main becomes from-fork in the first
    // repository.
    String fork = TestRepos.createRemote(tmp.resolve("fork.git"), Map.of("fork.xml", "<fork/>\n"));
    git.createBranch(uri, "from-fork", fork, "main");
    assertEquals("<fork/>\n", TestRepos.remoteContent(uri, "from-fork", "fork.xml"));
  }
}
