/*
 * Maps a location inside a repository to the matching location inside a submodule, when the
 * submodule setting is "on". resolveSubmodule asks getSubmoduleDescriptors for the parsed entries
 * of the repository's .gitmodules. Those entries are read through the supplied reader and kept in
 * a shared static cache, so every instance shares one set of entries. The first entry whose path
 * contains the file is then rewritten against the parent URI by normalizeSubmoduleDescriptor. The
 * submodule path is cut off the file path, and the result is resolved again so nested submodules
 * are followed.
 */
package com.valtevik.examples.webauthorgitapi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;
import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve location to submodule.
 */
public class SubmodulesResolver {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(SubmodulesResolver.class);

	/**
	 * Section name of .gitmodules entries, whose subsection is the submodule name, as in
	 * [submodule "lib"].
	 */
	private static final String SUBMODULE_SECTION_NAME = "submodule";

	/**
	 * Matches scp-style URLs such as git@host:org/lib.git, where group 1 is the host and group 2
	 * is the path after the colon.
	 */
	private static final Pattern GIT_TO_HTTPS_PATTERN = Pattern.compile("^git@([^:]+):(.*)$");

	/**
	 * Cache for submodules descriptors. Limit time to live to make sure that
	 * recent changes are visible.
	 */
	private static final Cache<RepositoryLocation, List<RepositoryLocation>> SUBMODULES_CACHE = CacheBuilder.newBuilder().maximumSize(500)
			.expireAfterWrite(8, TimeUnit.MINUTES).build();

	/**
	 * Returns the location unchanged unless the resolve-submodules setting is exactly "on".
	 * Otherwise it returns the innermost submodule location that holds the file.
	 */
	public RepositoryLocation resolveSubmodule(RepositoryLocation location, WebAuthorGitReadApi reader) throws NotAuthorizedException {
		if (!"on".equals(GitCredentialsProvider.isGitResolveSubmodules())) {
			return location;
		}
		
		RepositoryLocation resolvedLocation = location;
		Optional<RepositoryLocation> locationSubmodule = getSubmoduleForLocation(location, reader);
		if (locationSubmodule.isPresent()) {
			RepositoryLocation submoduleDescriptor;
			try {
				submoduleDescriptor = normalizeSubmoduleDescriptor(location.getRepositoryUri(), locationSubmodule.get());
			} catch (URISyntaxException e) {
				//	Unexpected
				throw new UnexpectedException(e.getMessage(), e);
			}
			String submodulePath = submoduleDescriptor.getPath();
			String filePath = location.getPath();
			// Example: file path "docs/sub/a.xml" and submodule path "docs/sub" give index 0 + 8,
			// leaving "/a.xml". The slash is stripped below to give "a.xml". A file path equal to
			// the submodule path yields "".
			String resolvedFilePath = filePath.substring(filePath.indexOf(submodulePath) + submodulePath.length());
			if (resolvedFilePath.startsWith("/")) {
				resolvedFilePath = resolvedFilePath.substring(1);
			}
			resolvedLocation = new RepositoryLocation(submoduleDescriptor.getRepositoryUri(), submoduleDescriptor.getBranch(), resolvedFilePath);
		}
		// Repeats for nested submodules. Recursion stops once a pass leaves the location equal to
		// its input, for instance when no descriptor matches.
		if (!resolvedLocation.equals(location)) {
			resolvedLocation = resolveSubmodule(resolvedLocation, reader);
		}
		return resolvedLocation;
	}

	private Optional<RepositoryLocation> getSubmoduleForLocation(RepositoryLocation location, WebAuthorGitReadApi reader) throws NotAuthorizedException {
		List<RepositoryLocation> descriptors = getSubmoduleDescriptors(location, reader);
		return descriptors.stream().filter(d -> {
			String locationPath = location.getPath();
			String submodulePath = d.getPath();
			// Requiring "/" after the prefix stops "docs/subX/a.xml" from matching a submodule at
			// "docs/sub". When several entries match, the first in descriptor order wins.
			return (locationPath.equals(submodulePath)) || locationPath.startsWith(submodulePath + "/");
		}).findFirst();
	}

	/**
	 * Normalize paths containing "/./" and "/../" and convert submodule URL to
	 * the parent repository's protocol in case it is git protocol.
	 */
	@VisibleForTesting
	RepositoryLocation normalizeSubmoduleDescriptor(String parentRepositoryUri, RepositoryLocation descriptor) throws URISyntaxException {
		String url = descriptor.getRepositoryUri();
		Matcher m = GIT_TO_HTTPS_PATTERN.matcher(url);
		if (m.matches()) {
			url = new URI(parentRepositoryUri).getScheme() + "://" + m.group(1) + "/" + m.group(2);
		}

		// URLs without a scheme, such as "../lib.git", are treated as relative to the parent
		// repository URI.
		boolean isRelativePath = !new URI(url).isAbsolute();
		RepositoryLocation normalized;
		if (isRelativePath) {
			if (!url.startsWith("/")) {
				url = "/" + url;
			}
			// Resolve relative path for sub module.
			URI normalizedUrl = new URI(parentRepositoryUri + url).normalize();
			normalized = new RepositoryLocation(normalizedUrl.toString(), descriptor.getBranch(), descriptor.getPath());
		} else {
			normalized = new RepositoryLocation(url, descriptor.getBranch(), descriptor.getPath());
		}
		return normalized;
	}

	/**
	 * Read {@code .gitmodules} file and return list of submodules paths.
	 * 
	 * @param repositoryLocation
	 * @return list of submodules locations
	 * @throws NotAuthorizedException
	 */
	@VisibleForTesting
	List<RepositoryLocation> getSubmoduleDescriptors(RepositoryLocation repositoryLocation, WebAuthorGitReadApi reader)
			throws NotAuthorizedException {
		RepositoryLocation gitModulesLocation = repositoryLocation.getGitModulesLocation();
		List<RepositoryLocation> descriptors = Collections.emptyList();
		try {
			// The loader runs only on a cache miss. Try-with-resources closes the reader's stream
			// even when parsing fails.
			descriptors = SUBMODULES_CACHE.get(gitModulesLocation, () -> {
				try (InputStream submodulesSource = reader.read(gitModulesLocation)) {
					String defaultBranch = gitModulesLocation.getBranch();
					return extractSubmodulesLocations(submodulesSource, defaultBranch);
				}
			});
		} catch (ExecutionException | UncheckedExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof NotFoundException) {
				// A missing .gitmodules caches an empty list, so later lookups skip the reader
				// until the entry expires. This method then returns that empty list.
				SUBMODULES_CACHE.put(gitModulesLocation, descriptors);
			} else if (cause instanceof NotAuthorizedException) {
				throw (NotAuthorizedException) cause;
			} else if (cause instanceof UnexpectedException) {
				throw (UnexpectedException) cause;
			} else {
				// Any other cause, such as a ConfigInvalidException or IOException from parsing,
				// is wrapped unchecked.
				throw new UnexpectedException(cause.getMessage(), cause);
			}
		}
		return descriptors;
	}

	List<RepositoryLocation> extractSubmodulesLocations(InputStream submodulesSource, String currentBranch)
			throws ConfigInvalidException, IOException {
		List<RepositoryLocation> descr = new ArrayList<>();
		// Reads the whole stream into memory and parses it in git-config format.
		BlobBasedConfig submodules = new BlobBasedConfig(new Config(), IOUtils.toByteArray(submodulesSource));
		for (String section : submodules.getSubsections(SUBMODULE_SECTION_NAME)) {
			String branch = submodules.getString(SUBMODULE_SECTION_NAME, section, "branch");
			if (branch == null) {
				// No branch key defaults to "master". The value "." takes the branch of the
				// .gitmodules location, passed in as currentBranch.
				branch = "master";
			} else if (branch.equals(".")) {
				// The submodule will track the same branch name as the
				// project.
				branch = currentBranch;
			}
			String repositoryUri = submodules.getString(SUBMODULE_SECTION_NAME, section, "url");
			String path = submodules.getString(SUBMODULE_SECTION_NAME, section, "path");
			// Entries lacking a url or a path are skipped with a warning rather than failing the
			// whole file.
			if (repositoryUri != null && path != null) {
				descr.add(new RepositoryLocation(repositoryUri, branch, path));
			} else {
				log.warn(".gitmodules module missing required params: " + section);
			}
		}
		return descr;
	}
}
