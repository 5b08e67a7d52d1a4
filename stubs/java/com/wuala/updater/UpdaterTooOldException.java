package com.wuala.updater;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public class UpdaterTooOldException extends Exception {

	public UpdaterTooOldException(final String message) {
		super(message);
	}

}
