package com.wuala.loader3.classloader;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface IResourceItem {

	String getName();

	byte[] getContent();

}
