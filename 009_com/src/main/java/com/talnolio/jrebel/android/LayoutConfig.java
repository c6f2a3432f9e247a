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

	public LayoutConfig(ProjectLayout layout, long timeoutMillis) {
		this.layout = layout;
		this.timeoutMillis = timeoutMillis;
	}
}
