package com.wuala.loader3.configuration;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface ILoaderConfiguration {

	String getOption(String name);

	void setOption(String name, String value);

	boolean isServerCompilation();

	int getBuildNumber();

}
