/*
 * Describes a compilation whose classes come through a RemoteItemProvider. The class loader it
 * builds reads from that provider with a build-specific library directory. Its resources and
 * diagnostics also come from the provider, which switches to freshly written resources once an
 * update is saved.
 */
package unnamed;

import com.wuala.loader3.classloader.WualaClassLoader;
import com.wuala.loader3.compilation.ICompilationResources;
import com.wuala.loader3.compilation.IUpdatableCompilation;

import java.io.File;

public final class RemoteCompilation implements IUpdatableCompilation {

	private final byte compilationId;
	private final int buildNumber;
	private final RemoteItemProvider provider;
	private final File basePath;

	public RemoteCompilation(final byte compId, final int version,
			final RemoteItemProvider remoteItemProvider, final File basePath) {

		compilationId = compId;
		buildNumber = version;
		provider = remoteItemProvider;
		this.basePath = basePath;
	}

	public final byte getCompilationId() {
		return compilationId;
	}

	public final ClassLoader createClassLoader(final ClassLoader parent) {
		// Directory is basePath/Program<id>/lib.<build>, e.g. id 3 and build 120 give
		// Program3/lib.120.
		final File libPath = new File(basePath, "Program" + compilationId + "/"
				+ "lib." + buildNumber);

		return new WualaClassLoader(parent, provider, libPath);
	}

	public final void diagnostics(final StringBuilder sb) {
		sb.append("  Remote Compilation\n");
		sb.append("    Compilation: ");
		sb.append(getCompilationId());
		sb.append("\n    Build number: ");
		sb.append(getVersion());
		sb.append("\n    Base path: ");
		sb.append(basePath);
		sb.append("\n");

		// Provider details follow the compilation lines in the same builder.
		provider.appendDiagnostics(sb);
	}

	public final ICompilationResources getCompilationResources() {
		return provider.getResources();
	}

	public final boolean isResolved() {
		return true;
	}

	public final int getVersion() {
		return buildNumber;
	}

	public final boolean isObfuscated() {
		return false;
	}

}
