package com.wuala.updater;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public interface IUpdaterListener {

	void updateFinished(Throwable error);

	void progress(int done, int total);

}
