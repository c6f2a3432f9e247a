/*
 * Resolves where a module's XML descriptors live and keeps each descriptor's File in step with
 * that location. All entities of one module share a single XMLLocation from a static identity map,
 * and each entity registers a listener on it. When resetFolder recomputes the folder or
 * setXMLFolder replaces it, every entity rebuilds its file from the new folder and its own file
 * name. Subclasses supply generate.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.LinkedList;

public abstract class XMLEntity {
    private final static IdentityHashMap<Module, XMLLocation> map = new IdentityHashMap<Module, XMLLocation>();
    private XMLLocation location;
    private String filename;
    private File file;

    public abstract void generate();

    private interface ChangeListener {
        public void onChange();
    }

    private class XMLLocation {
        private LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
        private File folder;
        private Module module;

        /**
         * The folder is computed at once, before any listener is registered.
         */
        private XMLLocation(Module module) {
            this.module = module;
            ensureFolder();
        }

        public Module getModule() {
            return module;
        }

        /**
         * The default folder is overridden only when the facet is in manual mode and has a
         * non-null directory. A manual facet with no directory keeps the default.
         */
        public synchronized void ensureFolder() {
            folder = RebelXmlUtils.getAppropriateXMLRoot(getModule());
            JRebelFacet facet = JRebelFacet.getInstance(getModule());
            if (facet != null && ((JRebelFacetConfiguration) facet.getConfiguration()).isManualXML()) {
                String dir = ((JRebelFacetConfiguration) facet.getConfiguration()).getXmlDir();
                if (dir != null) {
                    folder = new File(dir);
                }
            }
            // Listeners run while the location's lock is held.
            notifyListeners();
        }

        public synchronized File getFolder() {
            return folder;
        }

        private synchronized void notifyListeners() {
            for (ChangeListener listener : listeners) {
                listener.onChange();
            }
        }

        public synchronized void setFolder(File folder) {
            this.folder = folder;
            notifyListeners();
        }

    }

    public XMLEntity(Module module, String filename) {
        // The map lock covers lookup and creation, so two entities of one module cannot each
        // create their own location.
        synchronized (map) {
            this.filename = filename;
            XMLLocation loc = map.get(module);
            if (loc == null) {
                loc = new XMLLocation(module);
                map.put(module, loc);
            }
            this.location = loc;
            // The listener is added before the file is first computed, so later folder changes
            // reach this entity.
            addListener();
            ensureFile();
        }
    }

    private void addListener() {
        this.location.listeners.add(new ChangeListener() {
            public void onChange() {
                ensureFile();
            }
        });
    }

    public File getFile() {
        synchronized (location) {
            return file;
        }
    }

    public String getFileName() {
        return filename;
    }

    public void delete() {
        synchronized (location) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * When the folder is null, the file keeps its previous value, which is null for a new entity.
     */
    public synchronized void ensureFile() {
        if (location.getFolder() != null)
            file = new File(location.getFolder(), filename);
    }

    public static void resetFolder(Module m) {
        synchronized (map) {
            XMLLocation loc = map.get(m);
            // A module with no entities yet has nothing to reset.
            if (loc == null) return;
            loc.ensureFolder();
        }
    }

    public static void setXMLFolder(Module m, File folder) {
        XMLLocation loc;
        synchronized (map) {
            loc = map.get(m);
            if (loc == null) return;
        }
        // The folder is changed outside the map lock, and the location's own lock guards the
        // change.
        loc.setFolder(folder);
    }

    public static File getXMLFolder(Module m) {
        synchronized (map) {
            XMLLocation loc = map.get(m);
            // Returns null until some entity has been created for the module.
            if (loc == null) return null;
            return loc.getFolder();
        }
    }

}
