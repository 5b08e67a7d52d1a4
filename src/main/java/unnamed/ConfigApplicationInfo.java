/*
 * Supplies application info to the loader from a loader configuration. Update servers, password,
 * properties, the server-compilation flag and the write-update switch come from configuration
 * options, and saved properties are written back to it. Every other query returns a fixed null,
 * zero or false, and notifyInstalled and stopInstanceSocket do nothing.
 */
package unnamed;

import com.wuala.loader2.service.ESystem;
import com.wuala.loader2.service.IApplicationInfo;
import com.wuala.loader2.service.IUpdater;
import com.wuala.loader3.configuration.ILoaderConfiguration;

import java.io.File;

public final class ConfigApplicationInfo implements IApplicationInfo {

	private ILoaderConfiguration configuration;
	private String[] updateServers;
	/**
	 * Fallback list used when no "updateserver" option is set; getUpdateServers hands out this
	 * same shared array.
	 */
	private static String[] defaultServers = new String[] { "203.0.113.1",
			"203.0.113.2", "203.0.113.3", "203.0.113.4", "update.example",
			"update2.example", "update3.example", "update4.example" };

	public ConfigApplicationInfo(final ILoaderConfiguration configuration) {
		this.configuration = configuration;

		final String updateServer = this.configuration.getOption("updateserver");
		if (updateServer != null) {
			// Splits on bare commas with no trimming, so "a,b" gives two servers but "a, b" keeps
			// a leading space on the second.
			updateServers = updateServer.split(",");
		} else {
			updateServers = defaultServers;
		}
	}

	public final IUpdater checkUpdate() {
		return null;
	}

	public final String[] getUpdateServers() {
		return updateServers;
	}

	public final File getBasePath() {
		return null;
	}

	public final String getCompilationName() {
		return null;
	}

	public final String getPassword() {
		return configuration.getOption("password");
	}

	public final int getInstancePort() {
		return 0;
	}

	public final String getProperty(final String name) {
		return configuration.getOption(name);
	}

	public final int getVersion() {
		return 0;
	}

	public final boolean isBeta() {
		return false;
	}

	public final boolean isDevelopment() {
		return false;
	}

	public final boolean isInstalled() {
		return false;
	}

	public final boolean isOnline() {
		return false;
	}

	public final IUpdater getInitialUpdater() {
		return null;
	}

	public final ESystem getSystem() {
		return null;
	}

	public final void notifyInstalled() {

	}

	public final void saveProperty(final String name, final String value) {
		configuration.setOption(name, value);
	}

	public final void stopInstanceSocket() {

	}

	public final int getRemoteVersionStamp() {
		return 0;
	}

	public final File getRoamingPath() {
		return null;
	}

	public final boolean isServerCompilation() {
		return configuration.isServerCompilation();
	}

	/**
	 * An absent "writeupdate" option enables writing. A set value enables it only when it equals
	 * "true" ignoring case, so "TRUE" enables it and "yes" or "1" disable it.
	 */
	public final boolean isWriteUpdateEnabled() {
		final String val = configuration.getOption("writeupdate");
		
		if (val == null) {
			return true;
		}
		
		return "true".equalsIgnoreCase(val);
	}

}
