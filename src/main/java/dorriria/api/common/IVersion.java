package dorriria.api.common;

/**
 * A version of a project: a branch ("trunk" or another name) at its head or at a pinned revision,
 * or a tag. Handed in by the program that loads the plug-in.
 */
public interface IVersion {
	boolean isHead();
	boolean isTag();
	String getBranch();
	String getTag();
	/** The pinned revision of a branch version. */
	String getRevision();
}
