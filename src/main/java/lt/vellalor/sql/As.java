/*
 * Renders a column with an alias for a select list.
 */
package lt.vellalor.sql;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class As {
    private Column column;
    private String name;

    public As(Column column, String name) {
        this.column = column;
        this.name = name;
    }

    // Only the column goes through the SQL quoting; the alias is appended as given, so as("uid")
    // gives `User`.`id` as uid. Adds no parameters.
    public String toString(SQL sql) {
        return column.toString(sql) + " as " + name;
    }
}
