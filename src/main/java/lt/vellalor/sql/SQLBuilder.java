/*
 * Declares two results of a builder: the statement text from buildSQL() and a raw List of values
 * from arguments().
 */
package lt.vellalor.sql;

import java.util.List;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public interface SQLBuilder {
    String buildSQL();

    List arguments();
}
