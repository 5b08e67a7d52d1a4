package com.wuala.loader3.compilation;

import com.wuala.loader3.classloader.IResourceItem;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface IWritableCompilation {

	byte getCompilationId();

	// writes version from the resources' items not in changed (none when it is null) and the downloaded items
	void writeCompilation(ICompilationResources resources, Set<String> changed,
			Collection<IResourceItem> items, int version) throws IOException;

	ICompilationResources getCompilationResources();

}
