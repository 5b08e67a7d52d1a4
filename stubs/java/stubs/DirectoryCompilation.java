package stubs;

import com.wuala.loader3.classloader.IResourceItem;
import com.wuala.loader3.classloader.ResourceItem;
import com.wuala.loader3.compilation.ICompilationResources;
import com.wuala.loader3.compilation.IWritableCompilation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// Stand-in for the host's installed compilation: one folder a version, <basepath>/Program<id>/<N>/,
// the highest N being the local version (0 when there is none).
public final class DirectoryCompilation implements ICompilationResources, IWritableCompilation {

	private final byte compilationId;
	private final File programFolder;
	private int version;

	public DirectoryCompilation(final File basePath, final byte compilationId) {
		this.compilationId = compilationId;
		programFolder = new File(basePath, "Program" + compilationId);
		version = highestVersion(programFolder);
	}

	// the highest N of the folder's subfolders <N>, 0 when there is none
	static int highestVersion(final File folder) {
		int highest = 0;
		final String[] names = folder.list();
		if (names != null) {
			for (final String name : names) {
				if (name.matches("\\d+")) {
					highest = Math.max(highest, Integer.parseInt(name));
				}
			}
		}
		return highest;
	}

	public int getVersion() {
		return version;
	}

	public byte getCompilationId() {
		return compilationId;
	}

	public IResourceItem getResource(final String path) {
		final File file = new File(versionFolder(version), path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new ResourceItem(path, Files.readAllBytes(file.toPath()), file.lastModified());
		} catch (final IOException e) {
			return null;
		}
	}

	public void notifyResourceDamaged(final String path) {
		new File(versionFolder(version), path).delete();
	}

	public void writeCompilation(final ICompilationResources resources, final Set<String> changed,
			final Collection<IResourceItem> items, final int newVersion) throws IOException {
		final Path target = versionFolder(newVersion).toPath();
		if (changed != null) {
			for (final String path : list(versionFolder(version).toPath())) {
				if (!changed.contains(path)) {
					write(target, resources.getResource(path));
				}
			}
		}
		for (final IResourceItem item : items) {
			write(target, item);
		}
		Files.createDirectories(target);
		version = newVersion;
	}

	public ICompilationResources getCompilationResources() {
		return this;
	}

	// the files below folder, as paths with '/' relative to it
	static List<String> list(final Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile)
					.map(file -> folder.relativize(file).toString().replace(File.separatorChar, '/'))
					.sorted().collect(Collectors.toList());
		}
	}

	private static void write(final Path folder, final IResourceItem item) throws IOException {
		final Path file = folder.resolve(item.getName());
		Files.createDirectories(file.getParent());
		Files.write(file, item.getContent());
		if (item instanceof ResourceItem) {
			file.toFile().setLastModified(((ResourceItem) item).getMetadata());
		}
	}

	private File versionFolder(final int number) {
		return new File(programFolder, String.valueOf(number));
	}

}
