package dorriria.api.common;

/**
 * Names a project, ORG-NAME, in a version. Handed in by the program that loads the plug-in.
 */
public interface IElementKey {
	String getOrg();
	String getName();
	IVersion getVersion();
}
