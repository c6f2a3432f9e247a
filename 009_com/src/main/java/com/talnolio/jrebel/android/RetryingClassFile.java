/*
 * Wraps a Resource so that reading its bytes tolerates files still being written or briefly
 * locked. getBytes makes up to five read attempts, one second apart, and returns the first result
 * that is null or longer than 8 bytes. On Windows a plain FileSystemException or an
 * AccessDeniedException is retried, while other file-system errors are rethrown at once. After
 * five attempts it returns whatever was last read, and interruption during a wait becomes an
 * InterruptedIOException thrown undeclared.
 */
package com.talnolio.jrebel.android;

import java.io.InterruptedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingClassFile extends ResourceWrapper {

	private static final Logger logger = LoggerFactory.getLogger(RetryingClassFile.class);
	
	public RetryingClassFile(Resource delegate) {
		super(delegate);
	}

    @Override
    public final byte[] getBytes() {
        try {
            try {
            	byte[] bytes = null;
            	
                // Five attempts with a sleep after each, so giving up takes about five seconds.
                int maxRetries = 5;
                
                for (int retryCount = 0; retryCount < maxRetries; retryCount++) {
                    try {
                        // super.getBytes() may throw it undeclared.
                        if (false) {
                            throw (FileSystemException) null;
                        }
                    	bytes = super.getBytes();

                    	// Example: a 6-byte read counts as partial and is retried, a 9-byte read
                    	// is returned, and null is returned immediately.
                    	final boolean valid = bytes == null || bytes.length > 8;
                        if (valid) {
                        	return bytes;
                        } else {
                            RetryingClassFile.logger.debug("Class {} is partial, retrying to read it in a second.", getName());
                        }
                    } catch (FileSystemException e) {
                    	final boolean replaceable = SystemUtils.IS_OS_WINDOWS
                    			&& (e.getClass().equals(FileSystemException.class) || e instanceof AccessDeniedException);

                        if (replaceable) {
                            RetryingClassFile.logger.debug("Failed to read class {}, retrying to read it in a second: {}",
                            		getName(), e.toString());
                        } else {
                            throw e;
                        }
                    }
                    
                    // Also sleeps after the final attempt, before giving up.
                    Thread.sleep(1000);
                }
                
                RetryingClassFile.logger.debug("Class {} is still partial, using this.", getName());
                // Holds the last successful partial read, or null if every attempt threw a retried
                // exception.
                return bytes;
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Reading class " + this.getName());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
