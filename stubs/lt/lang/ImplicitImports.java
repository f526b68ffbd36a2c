// Stand-in for the lt.lang runtime that the compiled sources call, written from its callers.
package lt.lang;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ImplicitImports {
    Class[] implicitImports();
}
