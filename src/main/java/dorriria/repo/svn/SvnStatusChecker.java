/*
 * Receives one callback per working-copy entry during a status run, logs a fixed-width line of
 * status letters, revisions, author and path, and accumulates two results. The working flag turns
 * true once any non-ignored entry is not normal. The revision window is narrowed so that it sits
 * at or above every committed revision and below every remote revision seen. The getters are meant
 * to be read after the status run ends.
 */
package dorriria.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.util.StringUtil;

import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SvnStatusChecker implements ISVNStatusHandler {
	final boolean remote;
	final ILogger logger;
	
	private boolean working = false;
	
	/**
	 * These start at -1 and Long.MAX_VALUE, so the first entry sets both bounds.
	 */
	private long minRevision = -1;
	private long maxRevision = Long.MAX_VALUE;
	
	
	public SvnStatusChecker(boolean remote, ILogger logger) {
		this.remote = remote;
		this.logger = logger;
	}
	
	public boolean isWorking() {
		return working;
	}

	public long getMinRevision() {
		return minRevision;
	}

	public long getMaxRevision() {
		return maxRevision;
	}

	@Override
	public void handleStatus(SVNStatus status) {
		SVNStatusType contentsStatus = status.getContentsStatus();
		
		// Ignored entries leave no log line and cannot change the flag or the revision bounds.
		if (contentsStatus == SVNStatusType.STATUS_IGNORED) return;			
		
		char pathChangeType = contentsStatus.getCode();
		boolean isAddedWithHistory = status.isCopied();
		
		if (contentsStatus != SVNStatusType.STATUS_NORMAL) {
			working = true;
		}
		
		String remoteChangeType = " ";
		if (status.getRemotePropertiesStatus() != SVNStatusType.STATUS_NONE  || status.getRemoteContentsStatus() != SVNStatusType.STATUS_NONE) {
			remoteChangeType = "*";
		}
		SVNStatusType propertiesStatus = status.getPropertiesStatus();
		String propertiesChangeType = "" + propertiesStatus.getCode();		
		
		boolean isLocked = status.isLocked();
		boolean isSwitched = status.isSwitched();
		
		SVNLock localLock = status.getLocalLock();
		SVNLock remoteLock = status.getRemoteLock();
		
		String lockLabel = " ";
		// With a local lock, K means the remote lock matches or was not checked, T means the
		// remote lock ID differs, and B means a remote check found no lock. O marks a lock held
		// only remotely.
		if (localLock != null) {
			lockLabel = "K";
			if (remoteLock != null) {
				if (!remoteLock.getID().equals(localLock.getID())) {
					lockLabel = "T";
				}
			} else {
				if (remote) {
					lockLabel = "B";
				}
			}
		} else {
			if (remoteLock != null) {
				lockLabel = "O";
			}
		}
		
		long baseRevision = getRevision(status.getRevision());
		long committedRevision = getRevision(status.getCommittedRevision());
		long remoteRevision = getRevision(status.getRemoteRevision());
		
		// Committed revisions 40 and 55 with remote revision 60 give a minimum of 55 and a maximum
		// of 59.
		minRevision = Math.max(committedRevision, minRevision);
		maxRevision = Math.min(remoteRevision - 1, maxRevision);
				
		logger.log(pathChangeType + 
				propertiesChangeType +
				(isLocked ? "L" : " ") + 
				(isAddedWithHistory ? "+" : " ") +
				(isSwitched ? "S" : " ") + 
				lockLabel +
				"  " + pathChangeType +
				"  " + remoteChangeType +
				"  " + StringUtil.lpad(10, "b: " + baseRevision) +
				"  " + StringUtil.lpad(10, "c: " + committedRevision) +
				"  " + StringUtil.lpad(10, "r: " + remoteRevision) +				
				
				"  " + StringUtil.rpad(10, status.getAuthor() != null ? status.getAuthor() : "?") +
				"  " + status.getFile().getPath()
				);
	}
	
	private long getRevision(SVNRevision r) {
		// A missing revision is recorded as -1, so it is logged and used in the bounds like any
		// number.
		if (r == null) return -1;
		return r.getNumber();
	}	

}
