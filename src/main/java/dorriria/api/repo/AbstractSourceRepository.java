/*
 * Declares what a repository plug-in provides: revision lookups for the repository head, a
 * branch's head and creation, and a project's last change. It also lists a version's projects and
 * exports a project or its meta folder into a local directory. Every operation reports failure
 * through RepositoryPluginException, and Login carries optional credentials.
 */
package dorriria.api.repo;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;

import java.io.File;
import java.util.List;

/**
 * A source repository that the program reads versions, project lists and exports from.
 */
public abstract class AbstractSourceRepository {

	/** The user a repository is opened with. */
	public static class Login {
		public final String username;
		public final String password;

		public Login(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	public abstract String fetchRevisionOfHead() throws RepositoryPluginException;

	public abstract String fetchRevisionOfBranchHead(IVersion version) throws RepositoryPluginException;

	public abstract String fetchRevisionOfBranchCreation(IVersion version) throws RepositoryPluginException;

	public abstract String fetchRevisionOfLastChange(IElementKey key) throws RepositoryPluginException;

	public abstract void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException;

	public abstract void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException;

	public abstract List<String> listProjects(IVersion version) throws RepositoryPluginException;
}
