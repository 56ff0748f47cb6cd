package com.valtevik.examples;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;

import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import stubs.host.HostWorkspace;

/**
 * Test helpers: the host's workspace, and remote repositories made with JGit in a folder.
 */
public class TestRepos {

  /**
   * Installs a new host workspace.
   *
   * @param options The host's options.
   * @return The workspace.
   */
  public static HostWorkspace installWorkspace(Properties options) {
    HostWorkspace workspace = new HostWorkspace(options);
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    return workspace;
  }

  /**
   * Makes a bare repository whose branch "main" holds the given files.
   *
   * @param dir The folder of the repository.
   * @param files The files, by path.
   * @return The repository's file: URI.
   */
  public static String createRemote(Path dir, Map<String, String> files) throws Exception {
    Git.init().setBare(true).setInitialBranch("main").setDirectory(dir.toFile()).call().close();
    String uri = "file://" + dir.toAbsolutePath();
    push(uri, "main", files);
    return uri;
  }

  /**
   * Commits files on a branch of a remote repository, as another user would.
   *
   * @param uri The repository URI.
   * @param branch The branch, made where missing.
   * @param files The files, by path.
   * @return The SHA of the commit.
   */
  public static String push(String uri, String branch, Map<String, String> files) throws Exception {
    File work = Files.createTempDirectory("work").toFile();
    try (Git git = Git.init().setInitialBranch(branch).setDirectory(work).call()) {
      git.remoteAdd().setName("origin").setUri(new URIish(uri)).call();
      git.fetch().setRemote("origin").call();
      if (git.getRepository().exactRef(Constants.R_REMOTES + "origin/" + branch) != null) {
        git.reset().setMode(ResetType.HARD).setRef("origin/" + branch).call();
      }
      for (Map.Entry<String, String> file : files.entrySet()) {
        File target = new File(work, file.getKey());
        target.getParentFile().mkdirs();
        Files.writeString(target.toPath(), file.getValue(), StandardCharsets.UTF_8);
        git.add().addFilepattern(file.getKey()).call();
      }
      String sha = git.commit().setMessage("change").setAuthor("other", "other@example.com")
          .setCommitter("other", "other@example.com").call().getName();
      git.push().setRemote("origin").setRefSpecs(new RefSpec(branch + ":" + branch)).call();
      return sha;
    }
  }

  /**
   * @param uri A repository URI.
   * @param branch A branch.
   * @param path A file path.
   * @return The file's content on the branch, or null.
   */
  public static String remoteContent(String uri, String branch, String path) throws Exception {
    try (Repository repo = new FileRepositoryBuilder().setGitDir(new File(uri.substring("file://".length()))).build();
        TreeWalk walk = TreeWalk.forPath(repo, path,
            repo.parseCommit(repo.resolve(Constants.R_HEADS + branch)).getTree())) {
      return walk == null ? null : new String(repo.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
    }
  }
}
