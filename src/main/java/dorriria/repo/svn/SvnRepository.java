/*
 * Wraps one Subversion repository root and answers revision, listing and export requests for
 * versions and elements through the SVNKit client manager it builds once and reuses. Each request
 * first turns a version or element key into a relative path (tags/, trunk/ or branches/ plus an
 * org-name folder), appends it to the root URL, resolves a concrete revision, and only then
 * queries info, logs or exports. Every SVNException is translated into a RepositoryPluginException
 * that names the path.
 */
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;
import dorriria.util.ReturnRef;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnRepository extends AbstractSourceRepository {
	public final SVNURL dorririaRoot; 
	public final SVNClientManager clientManager;

	/**
	 * A null login builds the client manager with no explicit username or password; otherwise the
	 * given credentials are used for every later request.
	 */
	public SvnRepository(SVNURL dorririaRoot, Login login) throws SVNException {
		this.dorririaRoot = dorririaRoot;
		
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		this.clientManager = login != null ? 
				SVNClientManager.newInstance(options, login.username, login.password) : 
					SVNClientManager.newInstance(options);
	}
	
	@Override
	public String toString() {
		return "svn / " + dorririaRoot;
	}
	
	/**
	 * Hides the .svn administrative folders that a working copy holds, so walks over a checkout
	 * see only project content.
	 */
	public FileFilter getFileFilter() {
		return new FileFilter() {
			@Override public boolean accept(File f) {
				return !".svn".equals(f.getName());
			}
		};
	}
	
	/**
	 * Revisions are compared as numbers, not strings: "12" against "9" gives 1, where a string
	 * comparison would give -1. Non-numeric input throws NumberFormatException.
	 */
	public int compareRevisions(String oa, String ob) {
		long na = Long.parseLong(oa);
		long nb = Long.parseLong(ob);
		return compareRevisions(na,nb);
	}
	
	public String getUri() {
		return dorririaRoot.toString();
	}
	
	@Override
	public String fetchRevisionOfBranchHead(IVersion version) throws RepositoryPluginException {
		// Tags carry no branch, so there is no branch head to report and null is returned.
		if (version.isTag()) return null;
		String branch = version.getBranch();
		String path = svnPath(branch);
		
		try {
			// Info at HEAD on the branch URL yields the latest revision number there.
			return revisionAsString(doFetchRevisionOfHead(svnUrl(path)));
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		}
	}
	
	@Override
	public String fetchRevisionOfBranchCreation(IVersion version) throws RepositoryPluginException {
		if (version.isTag()) return null;
		String branch = version.getBranch();
		String path = svnPath(branch);
		
		// The log is read from the branch as it exists at HEAD.
		SVNRevision peg = SVNRevision.HEAD;
		try {
			return revisionAsString(doFetchRevisionOfCopy(svnUrl(path), peg));
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		}
	}
	@Override
	public String fetchRevisionOfLastChange(IElementKey key) throws RepositoryPluginException {
		String path = svnPath(key);

		try {
			SVNURL url = svnUrl(path);
			// The revision is resolved first so the info call reports the last commit at or before
			// that point, not the latest one.
			SVNRevision revision = doResolveSvnRevision(key.getVersion(), path);
			SVNInfo info = clientManager.getWCClient().doInfo(url, revision, revision);
			return revisionAsString(info.getCommittedRevision());
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		}
	}	
	
	public SVNURL getRepositoryRoot() throws SVNException {
		SVNInfo info = clientManager.getWCClient().doInfo(dorririaRoot, SVNRevision.HEAD, SVNRevision.HEAD);		
		return info.getRepositoryRootURL();
	}	

	@Override
	public String fetchRevisionOfHead() throws RepositoryPluginException {
		try {
			return revisionAsString(doFetchRevisionOfHead(dorririaRoot));
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, "/");
		}		
	}

	@Override
	public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
		// Only the meta subfolder of the element is exported, and its commit date is written
		// beside it as a timestamp file.
		String path = svnPath(key) + "/meta";
		try {
			SVNRevision revision = doResolveSvnRevision(key.getVersion(), path);
			doExport(metaDir, path, revision);
			Date timestamp = doFetchCommittedDate(path, revision);
			FileUtil.writeTimestampFile(metaDir, timestamp);
						
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		}
		
	}
	@Override
	public void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException {
		String path = svnPath(key);
		
		try {	
			SVNRevision revision = doResolveSvnRevision(key.getVersion(), path);
			// export creates a copy of a SVN tree without .svn files in it
			doExport(projectDir, path, revision);
						
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		}
	}

	private long doExport(File dir, String path, SVNRevision revision) throws SVNException {
		// Export requires a pinned revision, so callers must pass a numbered revision rather than
		// HEAD.
		if (revision == SVNRevision.HEAD) {
			throw new Error("Should not be exporting head revision!");
		}
		SVNURL url = svnUrl(path);
		// Uses "\n" as the line ending, forces overwriting of existing files and recurses fully.
		return clientManager.getUpdateClient().doExport(url, dir, revision, revision, "\n", true, SVNDepth.INFINITY);
	}

	/**
	 * Head versions stay symbolic HEAD, branch versions parse their stored revision, and tags
	 * resolve to the numbered revision their path has at HEAD.
	 */
	private SVNRevision doResolveSvnRevision(IVersion v, String path) throws SVNException {
		if (v.isHead()) return SVNRevision.HEAD;
		if (!v.isTag()) {
			return SVNRevision.parse(v.getRevision());
		} else {
			SVNURL url = svnUrl(path);
			return doFetchRevisionOfHead(url);
		}
	}

	private Date doFetchCommittedDate(String path, SVNRevision revision) throws SVNException {
		SVNURL url = svnUrl(path);
		SVNInfo info = clientManager.getWCClient().doInfo(url, revision, revision);
		return info.getCommittedDate();
	}

	/**
	 * Log entries arrive from HEAD back toward revision 0 and stop at the first copy. Changed
	 * paths are requested, and each entry with a copy source overwrites the result, so the oldest
	 * copy seen wins. Example: a branch copied at r120 and changed at r130 and r150 yields r120.
	 * If no copy is seen, the result is null.
	 */
	private SVNRevision doFetchRevisionOfCopy(SVNURL url, SVNRevision peg) throws SVNException {
		final SVNRevision rNew = SVNRevision.HEAD;
		final SVNRevision rOld = SVNRevision.create(0);
		final ReturnRef<SVNRevision> r = new ReturnRef<SVNRevision>();
		

		clientManager.getLogClient().doLog(url,null, peg,  rNew,  rOld, true, true, false, -1, null, new ISVNLogEntryHandler() {

			@Override
			public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
				Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
		        if (changedPaths != null) {
		            for (Iterator<String> paths = changedPaths.keySet().iterator(); paths.hasNext();) {
		                String path = paths.next();
		                SVNLogEntryPath entry = changedPaths.get(path);
		                if (entry.getCopyPath() != null) {
		                	r.object = SVNRevision.create(logEntry.getRevision());
		                }
		            }
		        }				
			}
		}
				);		
		
		
		return r.object;
	}

	private SVNRevision doFetchRevisionOfHead(SVNURL url) throws SVNException {
		return doFetchRevisionOfHead(url, SVNRevision.HEAD);
	}
	private SVNRevision doFetchRevisionOfHead(SVNURL url, SVNRevision revision) throws SVNException {
		SVNInfo info = clientManager.getWCClient().doInfo(url, revision, revision);
		return info.getRevision();
	}

	/**
	 * Returns -1, 0 or 1 without subtracting, so large revision numbers cannot overflow an int.
	 */
	private int compareRevisions(long na, long nb) {
		if (na == nb) return 0;
		return na > nb ? 1 : -1;
	}

	private String revisionAsString(SVNRevision r) {
		// A null revision, such as a branch with no copy found, maps to null rather than throwing.
		if (r == null) return null;
		return "" + r.getNumber();
	}
	
	/**
	 * Only the connection-failure and illegal-URL codes get readable messages; any other code is
	 * wrapped unchanged.
	 */
	private RepositoryPluginException handleGenericSvnErrors(SVNException e, String path) {
		SVNErrorCode ecode = e.getErrorMessage().getErrorCode();
		if (ecode == SVNErrorCode.RA_DAV_REQUEST_FAILED) {
			return new RepositoryPluginException("Unable to connect to repository: " +  dorririaRoot.toString());
		}
		if (ecode == SVNErrorCode.RA_ILLEGAL_URL) {
			return new RepositoryPluginException("Unknown path in subversion: " +  path + " @ " + getUri());
		}
		return new RepositoryPluginException(e);		
	}
	
	/**
	 * Key org "x", name "y" on trunk gives "trunk/x-y", on branch "dev" gives "branches/dev/x-y",
	 * and on tag "1.0" gives "tags/1.0/x-y".
	 */
	private String svnPath(IElementKey key) {
		String projName = key.getOrg() + "-" + key.getName();
		return svnPath(key.getVersion()) + projName;
	}
	
	private String svnPath(IVersion v) {
		if (v.isTag()) {
			return "tags/" + v.getTag() + "/";
		}
		String branch = v.getBranch();
		return svnPath(branch);
	}

	/**
	 * Only the exact name "trunk" maps to trunk/; every other name is treated as a folder under
	 * branches/.
	 */
	private String svnPath(String branch) {
		if ("trunk".equals(branch)) return "trunk/";
		return "branches/" + branch + "/";
	}
	
	private SVNURL svnUrl(String path) {
		try {
			// The path is passed unencoded so SVNKit encodes it; a failure here becomes an
			// unchecked Error, not a plugin exception.
			return dorririaRoot.appendPath(path, false);
		} catch (SVNException e) {
			throw new Error(e);
		}
	}
	@Override
	public List<String> listProjects(IVersion version) throws RepositoryPluginException {
		String path = svnPath(version);
		SVNRepository repo = null;
		try {
			// A new repository, not a pooled one that doInfo below would move to another URL.
			repo = clientManager.createRepository(dorririaRoot, false);
			SVNRevision revision = doResolveSvnRevision(version, path);
			@SuppressWarnings("unchecked")
			Collection<SVNDirEntry> entriesList = repo.getDir(path, revision.getNumber(), null,(Collection)null);
			List<String> r = new ArrayList<String>(entriesList.size());
			for(SVNDirEntry entry:entriesList) {
				r.add(entry.getName());	
			}
			return r;
		} catch (SVNException e) {
			throw handleGenericSvnErrors(e, path);
		} finally {
			// The session is closed on both success and failure because this repository was
			// created for this call alone.
			if (repo != null) repo.closeSession();
		}
	}
}
