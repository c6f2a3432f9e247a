package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains project layout model.
 * 
 * 
 */
public class LayoutConfig {
	static final Logger logger = LoggerFactory.getLogger(LayoutConfig.class);

	final ProjectLayout layout;
	final long timeoutMillis;
	/** The layout's checksum when the app was built: a reload of a changed layout restarts. */
	final long layoutChecksum;

	public LayoutConfig(ProjectLayout layout, long timeoutMillis) {
		this.layout = layout;
		this.timeoutMillis = timeoutMillis;
		// Computed once, from the layout as passed in.
		this.layoutChecksum = ProjectChecksum.checksum(layout);
	}
}
