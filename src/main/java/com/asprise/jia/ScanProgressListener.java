package com.asprise.jia;

/**
 * An interface for listening to scanner events.
 */
public interface ScanProgressListener {
	/**
	 * Callbacks come in order started, progress, finished; finished receives the output image
	 * path.
	 */
	void started();
	void progress(int percentage);
	void finished(String imagePath);
}
