package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository.Login;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Does the part of the program that loads the plug-in: opens a repository and reads one version.
 * Arguments: URL BRANCH|tags/TAG REVISION|head OUTDIR [USERNAME PASSWORD].
 */
public class SvnExample {

	/** A branch at head (revision null) or at a pinned revision, or a tag. */
	public static class Version implements IVersion {
		final String branch, tag, revision;

		public Version(String branch, String tag, String revision) {
			this.branch = branch;
			this.tag = tag;
			this.revision = revision;
		}
		public boolean isHead() { return tag == null && revision == null; }
		public boolean isTag() { return tag != null; }
		public String getBranch() { return branch; }
		public String getTag() { return tag; }
		public String getRevision() { return revision; }
	}

	/** A project of a version, from its folder name ORG-NAME. */
	public static class Key implements IElementKey {
		final String folder;
		final IVersion version;

		public Key(String folder, IVersion version) {
			this.folder = folder;
			this.version = version;
		}
		public String getOrg() { return folder.substring(0, folder.indexOf('-')); }
		public String getName() { return folder.substring(folder.indexOf('-') + 1); }
		public IVersion getVersion() { return version; }
	}

	public static void main(String[] args) throws Exception {
		Login login = args.length > 5 ? new Login(args[4], args[5]) : null;
		SvnRepository repo = new SvnRepository(SVNURL.parseURIEncoded(args[0]), login);
		String revision = "head".equals(args[2]) ? null : args[2];
		IVersion v = args[1].startsWith("tags/") ? new Version(null, args[1].substring(5), null)
				: new Version(args[1], null, revision);
		System.out.println(repo + " (root " + repo.getRepositoryRoot() + ")");
		System.out.println("head: " + repo.fetchRevisionOfHead());
		System.out.println("branch head: " + repo.fetchRevisionOfBranchHead(v));
		System.out.println("branch creation: " + repo.fetchRevisionOfBranchCreation(v));
		for (String project : repo.listProjects(v)) {
			Key key = new Key(project, v);
			System.out.println(project + " last change: " + repo.fetchRevisionOfLastChange(key));
			if (v.isHead()) continue;
			File dir = new File(args[3], project);
			repo.fetchProject(dir, key);
			repo.fetchMeta(new File(dir + "-meta"), key);
			System.out.println(project + " exported to " + dir);
		}
	}
}
