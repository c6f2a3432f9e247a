/*
 * Resolves an enum constant by name by reading the enum class's static field of that name through
 * reflection. It falls back to the standard Enum.valueOf lookup when no such field is declared or
 * reading it fails. The method carries a StaticHook annotation naming Enum.
 */
package com.talnolio.jrebel.android.runtime.reload.enumreload;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionFieldHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.StaticHook;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumUtil {
    private static final Logger logger = LoggerFactory.getLogger(EnumUtil.class);
    
    @StaticHook( Enum.class )
    public static <T extends Enum<T>> T valueOf( Class<T> enumType, String name ) {
        try {
            Field field = ReflectionFieldHelper.getDeclaredField( enumType, name);
            field.setAccessible( true );
            // Passing null to Field.get reads a static field, which is how enum constants are
            // held; the cast to T is unchecked.
            return (T) field.get( null );
        } 
        catch (NoSuchFieldException e){
            // No declared field of that name, so the standard lookup decides, which throws
            // IllegalArgumentException when the enum has no such constant.
            return Enum.valueOf( enumType, name );
        }
        catch (Exception e) {
            // The exception is the last element of the argument array, so SLF4J logs it as the
            // throwable with its stack trace rather than as a placeholder value.
            logger.error( "Failed to get value of {}.{}", new Object[]{enumType.getName(), name, e} );
            return Enum.valueOf( enumType, name );
        }
    }
}
