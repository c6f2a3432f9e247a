/*
 * Works out which class files must be parsed together, so that a changed class is handled along
 * with its inner classes and, for synthetic-named classes, its enclosing class. onChanged and
 * onAdded parse the class with processClass2, which records it in processedClasses and queues
 * every referenced class not yet parsed in expectedClasses. processPending then drains
 * expectedClasses by searching the supplied class collection first and the tracker's unchanged
 * classes second. Each class found this way is re-marked CHANGED in the tracker and parsed, which
 * can queue further names. Both sets keep their contents across calls for the life of the
 * instance.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ChangeDetector extends ClassChangeDispatcher {
    /**
     * Names referenced by parsed classes that have not been parsed themselves; a name leaves this
     * set when its own class is parsed.
     */
    private final Set<String> expectedClasses = new HashSet<>();
    /**
     * Names already parsed, so a handled class is never queued again when another class refers to
     * it.
     */
    private final Set<String> processedClasses = new HashSet<>();
    /**
     * Searched before the tracker's unchanged classes when resolving expected names.
     */
    private final Collection<Resource> classes;
    
    public ChangeDetector(ReloadContext3 context, ChangeTracker changeTracker, Collection<Resource> classes) {
        super(context, changeTracker);
        this.classes = classes;
    }
    
    @Override
    public final void onChanged(Resource clazz) {
    	// Parsing may queue inner or enclosing classes, but they are only parsed when
    	// processPending runs.
    	processClass2(clazz);
        this.logger.debug("Handling changed {}", ClassNameMapper.toDisplayName(ClassNameMapper.toClassName(clazz.getName())));
    }
    
    @Override
    public final void onAdded(Resource clazz) {
    	processClass2(clazz);
        this.logger.debug("Handling added {}", ClassNameMapper.toDisplayName(ClassNameMapper.toClassName(clazz.getName())));
    }
    
    private void processClass2(Resource clazz) {
        VersionedClassReader reader = new VersionedClassReader(clazz.getBytes(), false, false);
        SafeClassWriter2 writer = SafeClassWriter2.create(null, reader);
        
        // processExpected derives names with the same conversion, so keys in both sets compare
        // equal to its lookups.
        String className = ClassNameMapper.toClassName(clazz.getName());
        // Synthetic-named classes get an extra signature pass so their enclosing class can be
        // registered and queued.
        if (LambdaBytecodeUtils.isSyntheticName(className)) {
            InnerClassVisitor innerVisitor = new InnerClassVisitor(writer, reader.getClassName());
            // The signature visitor wraps the inner-class visitor, so the single accept pass below
            // feeds both.
            ClassSignatureVisitor signatureVisitor = new ClassSignatureVisitor(innerVisitor);
            reader.accept(signatureVisitor, 0);
            
            ClassInfo classInfo = signatureVisitor.info;
            // If the signature pass yields no info, nothing is registered and the inner classes
            // found in that pass are not queued either.
            if (classInfo != null) {
                this.context.app.getRenameRegistry().addClass(classInfo);
                
                // Converts the dotted enclosing name to slash form, e.g. "a.b.Outer" becomes
                // "a/b/Outer".
                String interfaceName = classInfo.enclosingName.replace('.', '/');
                // add returns false for a name already queued, so each newly expected name is
                // logged once.
                if (!this.processedClasses.contains(interfaceName) && this.expectedClasses.add(interfaceName)) {
                    this.logger.debug("adding expected outer class to change set {}", interfaceName);
                }
                addInnerClasses(innerVisitor);
            }
        } else {
            InnerClassVisitor innerVisitor = new InnerClassVisitor(writer, reader.getClassName());
            reader.accept(innerVisitor, 0);
            addInnerClasses(innerVisitor);
        }
        
        // Runs after the visitor pass, so a class that listed its own name still ends up removed
        // from expectedClasses.
        this.processedClasses.add(className);
        this.expectedClasses.remove(className);
    }
    
    private void addInnerClasses(InnerClassVisitor innerVisitor) {
        // A null innerClassNames is treated as an empty list.
        for (String innerClassName : innerVisitor.innerClassNames == null ? Collections.<String>emptyList() : innerVisitor.innerClassNames) {
            if (!this.processedClasses.contains(innerClassName) && this.expectedClasses.add(innerClassName)) {
                this.logger.debug("adding expected inner class to change set {}", innerClassName);
            }
        }
    }
    
    /**
     * Each round resolves at most one expected class, trying this.classes first and the unchanged
     * classes second, and loops until the set is empty. If neither source holds any remaining
     * name, it logs what is missing and stops. Both exits return true. Example: with {A$1}
     * expected and A$1 in classes, the first call parses it, the set empties and the loop ends.
     */
    public final boolean processPending() {
        while (!this.expectedClasses.isEmpty()) {
            if (processExpected(this.classes)) {
                continue;
            }
            // A hit among the unchanged classes also falls through to the next round.
            if (!processExpected(this.changeTracker.valuesOf(ChangeStatus.UNCHANGED))) {
                // None of the known classes provides the missing ones.
                this.logger.debug("Not all expected anonymous inner classes were parsed, missing: {} ", this.expectedClasses);
                return true;
            }
        }
        
        return true;
    }
    
    /**
     * Returns true as soon as one matching resource has been parsed and is no longer expected, or
     * false if no resource in the collection has an expected name.
     */
    private boolean processExpected(Collection<Resource> classes) {
        for (Resource entry : classes) {
            String className = ClassNameMapper.toClassName(entry.getName());
            if (this.expectedClasses.contains(className)) {
                // The old status is removed before CHANGED is set, so the resource ends up
                // recorded under one status only.
                this.changeTracker.removeFrom(entry, this.changeTracker.kindOf(entry));
                this.changeTracker.put(entry, ChangeStatus.CHANGED);
                try {
                    // processClass2 may throw it undeclared.
                    if (false) {
                        throw (IOException) null;
                    }
                    processClass2(entry);
                    if (!this.expectedClasses.contains(className)) {
                        return true;
                    }
                } catch (IOException e) {
                    this.logger.debug("unable to process class " + className);
                    // I/O failures become an IllegalStateException naming the class.
                    throw new IllegalStateException("unexpected IO exception when handling class: " + className);
                }
            }
        }
        return false;
    }
}
