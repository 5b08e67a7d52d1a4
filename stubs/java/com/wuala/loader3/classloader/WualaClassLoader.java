package com.wuala.loader3.classloader;

import java.io.File;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
// Defines the program's classes from the provider's items and finds native libraries in libPath.
public class WualaClassLoader extends ClassLoader {

	private final IResourceItemProvider provider;
	private final File libPath;

	public WualaClassLoader(final ClassLoader parent, final IResourceItemProvider provider, final File libPath) {
		super(parent);
		this.provider = provider;
		this.libPath = libPath;
	}

	@Override
	protected Class<?> findClass(final String name) throws ClassNotFoundException {
		final String path = name.replace('.', '/') + ".class";
		final IResourceItem item = provider.getResource(path);
		if (item == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			final byte[] content = item.getContent();
			return defineClass(name, content, 0, content.length);
		} catch (final ClassFormatError e) {
			provider.notifyResourceDamaged(path);
			throw e;
		}
	}

	@Override
	protected String findLibrary(final String name) {
		final File library = new File(libPath, System.mapLibraryName(name));
		return library.isFile() ? library.getAbsolutePath() : null;
	}

}
