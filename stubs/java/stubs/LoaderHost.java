package stubs;

import com.wuala.loader3.compilation.IUpdatableCompilation;
import com.wuala.loader3.configuration.ILoaderConfiguration;
import com.wuala.updater.IUpdaterListener;
import unnamed.ConfigApplicationInfo;
import unnamed.RemoteCompilation;
import unnamed.RemoteItemProvider;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

// The example host, doing the loader's part: reads the settings, connects to the loader server,
// runs the program from the remote compilation and reports how the update ended.
public final class LoaderHost {

	public static void main(final String[] args) throws Exception {
		final Properties properties = new Properties();
		try (Reader in = new FileReader(args[0])) {
			properties.load(in);
		}
		final PropertiesConfiguration configuration = new PropertiesConfiguration(properties);
		final File basePath = new File(properties.getProperty("basepath", "."));
		final byte compilationId = Byte.parseByte(properties.getProperty("compilation", "1"));
		final DirectoryCompilation local = new DirectoryCompilation(basePath, compilationId);

		final Throwable[] outcome = new Throwable[1];
		final CountDownLatch finished = new CountDownLatch(1);
		final IUpdaterListener listener = new IUpdaterListener() {
			public void updateFinished(final Throwable error) {
				if (finished.getCount() > 0) {
					outcome[0] = error;
					finished.countDown();
				}
			}

			public void progress(final int done, final int total) {
				System.out.println("Downloaded " + done + " of " + total);
			}
		};

		final RemoteItemProvider provider = new RemoteItemProvider(local, local, configuration,
				new ConfigApplicationInfo(configuration), listener,
				Integer.parseInt(properties.getProperty("mode", "0")));
		System.out.println("Local version: " + local.getVersion());
		final int remoteVersion = provider.connect(local.getVersion());
		System.out.println("Remote version: " + remoteVersion);

		final IUpdatableCompilation compilation = new RemoteCompilation(compilationId, remoteVersion, provider, basePath);
		final ClassLoader loader = compilation.createClassLoader(ClassLoader.getPlatformClassLoader());
		loader.loadClass(properties.getProperty("mainclass")).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));

		final StringBuilder diagnostics = new StringBuilder();
		compilation.diagnostics(diagnostics);
		System.out.print(diagnostics);
		finished.await();
		System.out.println(outcome[0] == null ? "Update finished" : "Update failed: " + outcome[0]);
	}

	// the loader's configuration, read from a properties file
	public static final class PropertiesConfiguration implements ILoaderConfiguration {

		private final Properties properties;

		public PropertiesConfiguration(final Properties properties) {
			this.properties = properties;
		}

		public String getOption(final String name) {
			return properties.getProperty(name);
		}

		public void setOption(final String name, final String value) {
			properties.setProperty(name, value);
		}

		public boolean isServerCompilation() {
			return Boolean.parseBoolean(properties.getProperty("servercompilation"));
		}

		public int getBuildNumber() {
			return Integer.parseInt(properties.getProperty("buildnumber", "0"));
		}

	}

}
