/*
 * Holds a column and its new value and renders them as a placeholder assignment, moving the value
 * into the SQL's parameter list.
 */
package lt.vellalor.sql;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class Assign {
    private Column column;
    private Object value;

    public Assign(Column column, Object value) {
        this.column = column;
        this.value = value;
    }

    // Renders column = ? and adds the value to sql's params.
    public String toString(SQL sql) {
        // Each call adds the value again, so render it once per statement.
        sql.getParams().add(value);
        return column.toString(sql) + " = ?";
    }
}
