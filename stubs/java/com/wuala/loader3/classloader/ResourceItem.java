package com.wuala.loader3.classloader;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public class ResourceItem implements IResourceItem {

	private final String name;
	private final byte[] content;
	private final long metadata;

	public ResourceItem(final String name, final byte[] content, final long metadata) {
		this.name = name;
		this.content = content;
		this.metadata = metadata;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}

	public long getMetadata() {
		return metadata;
	}

}
