/*
 * Renders a predicate as text with ? marks and, in the same pass, appends the matching values to
 * the SQL's parameter list in placeholder order.
 */
package lt.vellalor.sql;

import java.util.List;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class Condition {
    private String op;
    private Column column;
    private List params;

    public Condition(String op, Column column, List params) {
        this.op = op;
        this.column = column;
        this.params = params;
    }

    // Renders the condition with a ? for each value and adds the values to sql's params in that order.
    public String toString(SQL sql) {
        String col = column.toString(sql);
        // The op is matched by exact string; between takes params 0 then 1 as low and high bound.
        if (op.equals("between")) {
            sql.getParams().add(params.get(0));
            sql.getParams().add(params.get(1));
            return col + " between ? and ?";
        }
        // Here params.get(0) must be an Iterable; each element adds one mark and one value, so [1,
        // 2, 3] gives in (?, ?, ?), and an empty one gives in () with no values.
        if (op.equals("in")) {
            StringBuilder marks = new StringBuilder();
            for (Object o : (Iterable) params.get(0)) {
                marks.append(marks.length() == 0 ? "?" : ", ?");
                sql.getParams().add(o);
            }
            return col + " in (" + marks + ")";
        }
        // Any other op, such as > or like, sits between the column and one ? for params.get(0).
        sql.getParams().add(params.get(0));
        return col + " " + op + " ?";
    }
}
