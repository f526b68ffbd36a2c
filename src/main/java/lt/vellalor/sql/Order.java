/*
 * Renders a column followed by a sort direction for an ordering list; adds no parameters.
 */
package lt.vellalor.sql;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class Order {
    private Column column;
    private boolean asc;

    public Order(Column column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String toString(SQL sql) {
        // With asc true this gives `User`.`id` asc, with false `User`.`id` desc.
        return column.toString(sql) + (asc ? " asc" : " desc");
    }
}
