/*
 * Manages reloading for one named class. It holds the class's RuntimeClassInfo, fetched lazily
 * from ClassInfoRegistryClient when none was passed in. It uses the owning RebelRuntime's class
 * loader to load the current versioned class and its accessor class. The constructor runs
 * initClass. checkReload reloads only when isModified sees a positive version. reloadClass loads
 * the accessor and then the managed class, and loading the managed class can call reinitClass,
 * which reruns static initialization through the versioned class's __rebel_clinit method.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyClassManager
{
    private static final Logger logger = LoggerFactory.getLogger( ProxyClassManager.class );

    private final RebelRuntime runtime;
    private final String className;
    /**
     * May be null until getClassInfo first fetches it; updateClassInfo replaces it.
     */
    private RuntimeClassInfo classInfo;

    private volatile int version = 0;

    ProxyClassManager(RebelRuntime runtime, String className, RuntimeClassInfo classInfo)
    {
        this.runtime = runtime;
        this.className = className;
        this.classInfo = classInfo;

        initClass();
    }


    /**
     * Caches the registry result; when the registry has none, it throws IllegalStateException and
     * leaves the field null, so the next call queries again.
     */
    private RuntimeClassInfo getClassInfo() {
        if (classInfo == null) {
            classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(className);
            if (classInfo == null) throw new IllegalStateException("no class info found for " + className);
        }
        return classInfo;
    }

    public final Class<?> loadManaged() throws ClassNotFoundException
    {
        String versionedClassName = getClassInfo().getVersionedClassName();
        
        // A class already loaded under the versioned name is reused before the loader is asked.
        Class<?> clazz = runtime.findLoadedClass(versionedClassName);
        
        if (clazz == null) {
            clazz = runtime.getClassLoader().loadClass( versionedClassName );
        }
        
        // Re-initialization runs only when the class info says an accessor exists or the loaded
        // class is an enum; any other class is returned without it.
        if ( getClassInfo().hasAccessor || Enum.class.isAssignableFrom( clazz ) ) {
            reinitClass();
        }
        
        return clazz;
    }

    public final Class<?> loadAccessor() throws ClassNotFoundException
    {
        String accessorClassName = getClassInfo().getAccessorClassName();
        Class<?> accessorClass;
        accessorClass = runtime.findLoadedClass( accessorClassName );
        // An accessor that is already loaded is returned at once, so only a freshly loaded
        // accessor is instantiated below.
        if (accessorClass != null) {
            return accessorClass;
        } 
        else {
            accessorClass = runtime.getClassLoader().loadClass( getClassInfo().getAccessorClassName() );
        }

        if (accessorClass != null) {
            try {
                Class<?> runtimeClass = getClassInfo().getRuntimeClass();
                // Interfaces are not instantiated. Any failure is printed and ignored, and the
                // loaded accessor class is still returned.
                if (!runtimeClass.isInterface()) {
                   accessorClass.newInstance();
                }
            } 
            catch (Exception e) {
                //swallow
                e.printStackTrace();
            }
        }
        
        return accessorClass;
    }
    
    public final Class<?> loadAccessorForUnitializedClass() throws ClassNotFoundException
    {
        UnInitializedReload reload = runtime.getUnInitializedReload( className );
        // Uses the accessor name recorded in the runtime's uninitialized-reload entry rather than
        // the name in the class info.
        return runtime.getClassLoader().loadClass( reload.getAccessorDotName() );
    }

    public final void reloadClass()
    {
        try {
            // Accessor first, then the managed class. A ClassNotFoundException is printed and
            // swallowed, so a failed accessor load skips loadManaged.
            loadAccessor();
            loadManaged();
        }
        catch ( ClassNotFoundException e ) {
            e.printStackTrace();
        }
    }

    public final void newAccessor( boolean postConstruct ) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // Acts only for names the runtime marks as uninitialized. The stored change set is
        // injected before the accessor is loaded and instantiated.
        if ( runtime.isUnInitializedClassName( className ) ) {
            logger.trace( "detected uninitialized class {}", className );
            ReloadChangeSet changeSet = runtime.getUnInitializedReload( className ).getChangeset();
            runtime.injectReloadChangeset( className, changeSet );
            loadAccessorForUnitializedClass().newInstance();
        }
    }

    public final void checkReload()
    {
        if ( isModified() ) {
            reloadClass();
        }
    }
    
    public final boolean isModified(){

        // Reads the field directly rather than through getClassInfo, so it returns false instead
        // of throwing when no info has been fetched. A version of 0 gives false; a version of 1
        // gives true.
        if(classInfo == null) return false;
        
        RuntimeClassInfo ci = getClassInfo();
        if(ci.version <= 0) return false;
        
        return true;
    }

    public final void initClass() {
        // if no class info is found this call will raise an exception and we skip
        // further initialization
        try {
            getClassInfo();
        } catch (IllegalStateException e) {
            return;
        }
        
        if (!getClassInfo().isInterface) 
        {
            String accessorInterfaceClassName = Conventions.accessorInterfaceClassName( className );
            try {
                // Passing false loads the accessor interface without initializing it; any failure
                // to load is ignored.
                Class.forName( accessorInterfaceClassName, false, runtime.getClassLoader() );
            } 
            catch ( Exception e ) {
                // swallow
            }
        }

        getClassInfo().refreshVersionedName();
    }

    public final void reinitClass()
    {
        // Skips re-init for a versioned, non-interface class that is not loaded when it has no
        // accessor or its versioned name is current. For example, versioned with hasAccessor
        // false, isInterface false and isLoaded false returns here.
        if ((getClassInfo().versioned && (!getClassInfo().hasAccessor || getClassInfo().versionedName.equals( getClassInfo().getVersionedClassName() )))
            && !getClassInfo().isInterface && !getClassInfo().isLoaded) 
        {
            return;
        }

        if (getClassInfo().versioned || getClassInfo().isInterface) 
        {
            if (getClassInfo().hasAccessor || getClassInfo().isLoaded) 
            {
                Class<?> clazz = getClassInfo().getRuntimeClass();
                logger.debug( "reinitializing class {}", clazz.getName() );

                // Cleared before the method lookup, so hasAccessor stays false even when
                // __rebel_clinit is missing or invoking it fails.
                getClassInfo().hasAccessor = false;

                Class<?> versioned = getClassInfo().getVersionedClass();
                Method clinit;
                try {
                    clinit = versioned.getDeclaredMethod( "__rebel_clinit" );
                    clinit.setAccessible( true );
                } 
                catch ( NoSuchMethodException e ) {
                    // A versioned class without __rebel_clinit, or a lookup that fails for any
                    // other reason, ends re-init silently.
                    return;
                } 
                catch ( Exception e ) {
                    return;
                }

                try {
                    clinit.invoke( null );
                    logger.debug( "reinitialized class {}", clazz.getName() );
                    // The versioned name is refreshed only after a successful run; when the
                    // initializer throws, only its cause is logged.
                    getClassInfo().refreshVersionedName();
                } catch ( InvocationTargetException e ) {
                    Throwable target = e.getCause();
                    logger.error( "failed reinitializing class '{}' with {}", clazz.getName(), target.toString() );
                } catch ( IllegalAccessException e ) {
                    logger.error( "Problem reinitializing class '" + clazz.getName() + "'", e );
                }
            } 
            else {
                RuntimeClassInfo tmp = getClassInfo();

                logger.trace( "class does not require re-init {}", tmp.getRuntimeClass().getName() );
            }
        } 
        else {
            RuntimeClassInfo tmp = getClassInfo();
            logger.trace( "class reloaded before it was loaded so no re-init required for {}", tmp.getRuntimeClass().getName() );
        }
    }

    /**
     * Only swaps the info object; no reload or re-init is triggered.
     */
    public final void updateClassInfo(RuntimeClassInfo classInfo) {
        this.classInfo = classInfo;
    }
}
