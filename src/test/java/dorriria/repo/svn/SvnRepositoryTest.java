package dorriria.repo.svn;

import static org.junit.Assert.*;

import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository.Login;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.repo.svn.SvnExample.Key;
import dorriria.repo.svn.SvnExample.Version;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Runs the jobs on a repository made here: r1 imports trunk/acme-one and trunk/acme-two, r2
 * copies trunk to branches/b1, r3 copies trunk to tags/t1, r4 changes trunk/acme-one.
 */
public class SvnRepositoryTest {
	/**
	 * As a ClassRule the folder exists before makeRepository runs and is removed after the last
	 * test, so the repository and every export directory share its lifetime.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static File repoDir;
	static SVNURL root;
	static Date r1Date;
	static SvnRepository repo;
	/**
	 * TRUNK has neither tag nor revision, so isHead is true; TAG is a tag with a null branch.
	 */
	static final IVersion TRUNK = new Version("trunk", null, null), TAG = new Version(null, "t1", null);

	@BeforeClass
	public static void makeRepository() throws Exception {
		repoDir = tmp.newFolder("repo");
		root = SVNRepositoryFactory.createLocalRepository(repoDir, true, false);
		File src = tmp.newFolder("src");
		write(new File(src, "trunk/acme-one/meta/info.txt"), "one");
		write(new File(src, "trunk/acme-one/main.txt"), "code");
		write(new File(src, "trunk/acme-two/meta/info.txt"), "two");
		// The empty branches and tags directories are imported in r1 because the copies below pass
		// makeParents false and need an existing parent.
		new File(src, "branches").mkdir();
		new File(src, "tags").mkdir();
		SVNClientManager client = SVNClientManager.newInstance();
		// The commit date of r1 is kept to compare with the timestamp file that fetchMeta writes.
		r1Date = client.getCommitClient().doImport(src, root, "r1", null, false, false, SVNDepth.INFINITY).getDate();
		// Pegged at HEAD, both copies take trunk as it stood before r4, so b1 and t1 hold the r1
		// content.
		SVNCopySource trunk = new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, root.appendPath("trunk", false));
		// Arguments: isMove false, makeParents false, failWhenDstExists true; this commit is r2
		// and the next one is r3.
		client.getCopyClient().doCopy(new SVNCopySource[] {trunk}, root.appendPath("branches/b1", false), false, false, true, "r2", null);
		client.getCopyClient().doCopy(new SVNCopySource[] {trunk}, root.appendPath("tags/t1", false), false, false, true, "r3", null);
		write(new File(src, "later.txt"), "later");
		// Importing a single file changes only trunk/acme-one, so that project's last change is 4
		// on trunk but 1 on b1, on t1 and on trunk pinned at 3.
		client.getCommitClient().doImport(new File(src, "later.txt"), root.appendPath("trunk/acme-one/later.txt", false), "r4", null, false, false, SVNDepth.INFINITY);
		repo = new SvnRepository(root, null);
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void headRevisions() throws Exception {
		assertEquals("4", repo.fetchRevisionOfHead());
		// b1 at head reports 4, the repository head, although b1 last changed in r2.
		assertEquals("4", repo.fetchRevisionOfBranchHead(TRUNK));
		assertEquals("4", repo.fetchRevisionOfBranchHead(new Version("b1", null, null)));
		assertNull(repo.fetchRevisionOfBranchHead(TAG));
	}

	@Test
	public void branchCreation() throws Exception {
		// b1 pinned at 4 reports 2, the commit that copied it; trunk and the tag have no creation,
		// so null is expected.
		assertEquals("2", repo.fetchRevisionOfBranchCreation(new Version("b1", null, "4")));
		assertNull(repo.fetchRevisionOfBranchCreation(TRUNK));
		assertNull(repo.fetchRevisionOfBranchCreation(TAG));
	}

	@Test
	public void lastChange() throws Exception {
		assertEquals("4", repo.fetchRevisionOfLastChange(new Key("acme-one", TRUNK)));
		assertEquals("1", repo.fetchRevisionOfLastChange(new Key("acme-one", new Version("trunk", null, "3"))));
		// Although t1 was copied in r3, the project inside it still reports 1.
		assertEquals("1", repo.fetchRevisionOfLastChange(new Key("acme-one", TAG)));
	}

	@Test
	public void listProjects() throws Exception {
		for (IVersion v : new IVersion[] {TRUNK, new Version("b1", null, "2"), TAG}) {
			// Only membership is checked, so the listing is sorted before comparing.
			assertEquals(Arrays.asList("acme-one", "acme-two"), repo.listProjects(v).stream().sorted().toList());
		}
	}

	@Test
	public void exportProject() throws Exception {
		for (IVersion v : new IVersion[] {new Version("trunk", null, "3"), TAG}) {
			File dir = tmp.newFolder();
			repo.fetchProject(dir, new Key("acme-one", v));
			// later.txt from r4 is absent, and no working-copy admin folder is created.
			assertEquals(Arrays.asList("main.txt", "meta"), Arrays.stream(dir.list()).sorted().toList());
		}
		// A head version with no pinned revision is expected to throw an Error rather than export.
		assertThrows(Error.class, () -> repo.fetchProject(tmp.newFolder(), new Key("acme-one", TRUNK)));
	}

	@Test
	public void exportMetaWithTimestamp() throws Exception {
		File dir = tmp.newFolder();
		repo.fetchMeta(dir, new Key("acme-two", TAG));
		// The meta folder's contents land directly in dir, beside the timestamp file.
		assertEquals("two", Files.readString(new File(dir, "info.txt").toPath()));
		assertEquals(r1Date.toInstant(), Instant.parse(Files.readString(new File(dir, "timestamp").toPath())));
	}

	@Test
	public void compareRevisionsAndFileFilter() {
		// The comparison is numeric: "10" follows "9" even though it sorts before it as a string.
		assertEquals(1, repo.compareRevisions("10", "9"));
		assertEquals(-1, repo.compareRevisions("9", "10"));
		assertEquals(0, repo.compareRevisions("7", "7"));
		assertFalse(repo.getFileFilter().accept(new File("x/.svn")));
		assertTrue(repo.getFileFilter().accept(new File("x/meta")));
	}

	@Test
	public void workingCopyStatus() throws Exception {
		File wc = tmp.newFolder();
		SVNClientManager client = SVNClientManager.newInstance();
		// The checkout has three entries: the root, meta and meta/info.txt.
		client.getUpdateClient().doCheckout(root.appendPath("trunk/acme-two", false), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		List<String> lines = new ArrayList<>();
		assertFalse(status(client, wc, lines).isWorking());
		// With reportAll set, unchanged entries are reported too, giving one line each.
		assertEquals(3, lines.size());
		write(new File(wc, "meta/info.txt"), "changed");
		write(new File(wc, "new.txt"), "new");
		lines.clear();
		SvnStatusChecker changed = status(client, wc, lines);
		assertTrue(changed.isWorking());
		// One modified file plus one unversioned file give four lines.
		assertEquals(4, lines.size());
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("M") && l.endsWith("info.txt")));
		// The expected 1 is acme-two's last commit, not the checked-out r4.
		assertEquals(1, changed.getMinRevision());
	}

	/** Hands a new SvnStatusChecker to SVNKit's status client for every entry of wc. */
	static SvnStatusChecker status(SVNClientManager client, File wc, List<String> lines) throws Exception {
		SvnStatusChecker checker = new SvnStatusChecker(false, lines::add);
		// Arguments: remote false, reportAll true, includeIgnored false, collectParentExternals
		// false.
		client.getStatusClient().doStatus(wc, SVNRevision.HEAD, SVNDepth.INFINITY, false, true, false, false, checker, null);
		return checker;
	}

	@Test
	public void readableErrors() throws Exception {
		RepositoryPluginException e = assertThrows(RepositoryPluginException.class,
				() -> repo.fetchRevisionOfBranchHead(new Version("nope", null, null)));
		// The message holds the missing path, with its trailing slash, and the root URL.
		assertEquals("Unknown path in subversion: branches/nope/ @ " + root, e.getMessage());
		e = assertThrows(RepositoryPluginException.class, () -> repo.listProjects(new Version(null, "nope", null)));
		assertEquals("Unknown path in subversion: tags/nope/ @ " + root, e.getMessage());
		// The port was just released, so nothing should be listening and the connection is
		// refused.
		String url = "http://127.0.0.1:" + freePort() + "/repo";
		e = assertThrows(RepositoryPluginException.class,
				() -> new SvnRepository(SVNURL.parseURIEncoded(url), null).fetchRevisionOfHead());
		assertEquals("Unable to connect to repository: " + url, e.getMessage());
	}

	@Test
	public void loginReachesServerThatRefusesAnonymous() throws Exception {
		// anon-access none forces the login, and password-db points to the passwd file written
		// next.
		write(new File(repoDir, "conf/svnserve.conf"), "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
		write(new File(repoDir, "conf/passwd"), "[users]\nann = secret\n");
		int port = freePort();
		Process server = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", repoDir.getPath(),
				"--listen-host", "127.0.0.1", "--listen-port", "" + port).inheritIO().start();
		try {
			// Polls every 100 ms, up to 100 times, until the server accepts connections.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			String url = "svn://127.0.0.1:" + port;
			Login login = new Login("ann", "secret");
			// A URL inside the repository still resolves to the server's root URL.
			assertEquals(url, new SvnRepository(SVNURL.parseURIEncoded(url + "/trunk"), login).getRepositoryRoot().toString());
			SvnRepository served = new SvnRepository(SVNURL.parseURIEncoded(url), login);
			assertEquals("4", served.fetchRevisionOfHead());
			assertEquals(Arrays.asList("acme-one", "acme-two"), served.listProjects(TAG).stream().sorted().toList());
			// /proc/self/fd lists this process's open file descriptors.
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 3; i++) {
				served.listProjects(TAG);
			}
			// Three more listings must add fewer than three descriptors, so a call may not keep
			// one connection per call.
			assertTrue("listProjects leaves its connection open", new File("/proc/self/fd").list().length < open + 3);
		} finally {
			// waitFor lets the server exit before the temporary folder is deleted.
			server.destroy();
			server.waitFor();
		}
	}

	static int freePort() throws Exception {
		// Port 0 asks the OS for a free port, which is released when the socket closes on return.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
