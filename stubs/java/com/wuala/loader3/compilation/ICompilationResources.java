package com.wuala.loader3.compilation;

import com.wuala.loader3.classloader.IResourceItem;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface ICompilationResources {

	IResourceItem getResource(String path);

	void notifyResourceDamaged(String path);

}
