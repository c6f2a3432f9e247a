/*
 * Abstract source of named loggers; the shared instance comes from Configuration's singleton.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

public abstract class LoggerFactory {

	public abstract Logger getLogger(String string);

	public static LoggerFactory getInstance() {
		return Configuration.getInstance().getLoggerFactory();
	}

}
