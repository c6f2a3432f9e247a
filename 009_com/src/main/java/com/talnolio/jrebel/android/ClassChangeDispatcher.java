/*
 * Routes each .class resource to onAdded or onChanged according to the status the shared
 * ChangeTracker reports, and only logs unchanged classes at trace level.
 */
package com.talnolio.jrebel.android;

public abstract class ClassChangeDispatcher extends ClassEntryProcessor {
	/**
	 * Shared with subclasses, which read and update statuses through it.
	 */
	final ChangeTracker changeTracker;
	
	public ClassChangeDispatcher(ReloadContext3 context, ChangeTracker changeTracker) {
		super(context);
		this.changeTracker = changeTracker;
	}
	
	protected abstract void onChanged(Resource clazz);
	protected abstract void onAdded(Resource clazz);
	
	@Override
	public void processClass(Resource classFile) {
		String path = classFile.getName();
		// processClass is public, so it repeats the .class check that accept already makes.
		if (path.endsWith(".class")) {
			ChangeStatus status = this.changeTracker.kindOf(classFile);
			
			switch (status) {
			case ADDED:
				onAdded(classFile);
				break;
			case CHANGED:
				onChanged(classFile);
				break;
			case UNCHANGED:
				this.logger.trace("Class not changed: {}", ClassNameMapper.toDisplayName(ClassNameMapper.toClassName(path)));
				break;
			}
		}
	}
}
