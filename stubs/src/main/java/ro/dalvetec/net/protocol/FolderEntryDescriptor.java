/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.net.protocol;

/**
 * An entry of a folder listing.
 */
public class FolderEntryDescriptor {
}
