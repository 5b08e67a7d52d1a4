package com.wuala.loader3.classloader;

import java.util.jar.Manifest;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface IResourceItemProvider {

	IResourceItem getResource(String path);

	Manifest getManifest();

	void notifyResourceDamaged(String path);

}
