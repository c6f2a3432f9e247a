/*
 * Restricts a ResourceContainer to the paths a ClassNameFilter accepts, applying the filter both
 * to single lookups and to iteration by wrapping the caller's visitor.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

public final class FilteredClassPath extends ResourceDelegate {
	private final ClassNameFilter filter;
	
	public FilteredClassPath(ResourceContainer delegate, ClassNameFilter filter) {
		super(delegate);
		this.filter = filter;
	}
	
	@Override
	public final Resource find(String path) {
		// A rejected path returns null without consulting the delegate, so callers see it as not
		// found.
		if (this.filter.accepts(path)) {
			return super.find(path);
		}
		
		return null;
	}
	
	@Override
	public final void forEachResource(EntryVisitor visitor) throws IOException {
		// The caller's visitor is only ever reached through FilteringVisitor, which drops entries
		// the filter rejects.
		super.forEachResource(new FilteringVisitor(visitor));
	}
	
	@Override
	public final String toString() {
		// Appends the filter, e.g. "container(filter)".
		return super.toString() + "(" + this.filter + ")";
	}
	
	final class FilteringVisitor implements EntryVisitor {
		private final EntryVisitor delegate;
		
		public FilteringVisitor(EntryVisitor delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public final void accept(Resource entry) {
			if (FilteredClassPath.this.filter.accepts(entry.getName())) {
				this.delegate.accept(entry);
			}
		}
	}
}
