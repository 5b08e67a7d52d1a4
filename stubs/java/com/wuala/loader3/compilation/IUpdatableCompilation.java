package com.wuala.loader3.compilation;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface IUpdatableCompilation {

	ClassLoader createClassLoader(ClassLoader parent);

	void diagnostics(StringBuilder sb);

}
