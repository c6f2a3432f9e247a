package oracle.ide.extension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for JDeveloper's marker of classes that an extension.xml registers. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisteredByExtension {
  String value();
}
