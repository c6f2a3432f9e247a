/*
 * Base visitor that passes each .class resource to processClass and normalises failures. A fixed
 * set of exception types is rethrown unchanged. A missing superclass is not fatal: both the
 * missing class and the current class are registered as pending in the class registry. Any other
 * exception is wrapped with the path. The outer catch uses sneakyThrow, so checked exceptions
 * leave accept without being declared.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.ExpectedServiceException;
import com.zt.jrebel.android.service.instrument.reloadable.proxy.NoSuperClassFoundError;
import com.zt.jrebel.android.service.operation.load.UnsubscribedException;
import com.zt.jrebel.android.service.transform.app.klass.IncompatibleClassChangeException;

import java.nio.channels.ClosedByInterruptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClassEntryProcessor implements EntryVisitor {
	protected final ReloadContext3 context;
	
	/**
	 * The logger is named after the runtime subclass, so subclass messages appear under their own
	 * class names.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public ClassEntryProcessor(ReloadContext3 context) {
		this.context = context;
	}
	
	@Override
	public final void accept(Resource classFile) {
		try {
			String path = classFile.getName();

			if (path.endsWith(".class")) {
				try {
					// processClass may throw it undeclared.
					if (false) {
						throw (ClosedByInterruptException) null;
					}
					processClass(classFile);
				} catch (ClosedByInterruptException | ExpectedServiceException | IncompatibleClassChangeException | UnsubscribedException e) {
					// Without this clause these exceptions would reach the catch (Exception) below
					// and be wrapped, hiding their type from callers.
					throw e;
				} catch (NoSuperClassFoundError e) {
					ClassDescriptor missingSuperClassDescriptor = new ClassDescriptor(this.context.getClassRegistry(),
							e.className, this.context.getClassSource(), 0, null, null, false, true);
					// Both the missing superclass and the class that needed it are recorded as
					// pending.
					this.context.getClassRegistry().putPendingClassId(missingSuperClassDescriptor);
					
					ClassDescriptor descriptor = new ClassDescriptor(this.context.getClassRegistry(),
							ClassNameMapper.toClassName(path), this.context.getClassSource(), 0, null, null, false, true);
					this.context.getClassRegistry().putPendingClassId(descriptor);
					
					this.logger.debug(
							"Super class {} was not found during processing for class {}. This should not be fatal though",
							e.className, classFile.getName());
				} catch (Exception e) {
					// Wrap all other exceptions to include the class name within the error message.
					throw new IllegalStateException("Could not process " + path, e);
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public abstract void processClass(Resource cls);
	
	/**
	 * Rethrows any Throwable unchecked. The declared return type lets callers write "throw
	 * sneakyThrow(e)" so that the path visibly ends.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
