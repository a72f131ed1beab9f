// The backend stand-in of this project: one area of the server's API (accounts, community, mall...).
package backend;

/** An area registers the paths it answers; its handlers read and change the Store. */
interface Area {
	void register(Router router);
}
