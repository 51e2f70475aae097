package com.ixmelor.smartfront.selectpic;

/**
 * One folder of images for the folder chooser: its path, image count and first image.
 */
public class ImageFloder {
	private String dir;
	private String firstImagePath;
	private int count;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The last path segment with its leading "/", e.g. "/DCIM/Camera" gives "/Camera" and "/All"
	 * stays "/All".
	 */
	public String getName() {
		if (dir == null) {
			return null;
		}
		int index = dir.lastIndexOf('/');
		return index == -1 ? dir : dir.substring(index);
	}
}
