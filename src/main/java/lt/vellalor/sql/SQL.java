package lt.vellalor.sql;

import java.util.LinkedList;
import java.util.List;

import lt.lang.ImplicitImports;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class SQL {
    // The identifier quote: "`" for MariaDB/MySQL, "\"" for PostgreSQL.
    private String surround;
    // The values of the ? placeholders, in the order they appear in the statement.
    private List params;

    public SQL(String surround) {
        this.surround = surround;
        this.params = new LinkedList();
    }

    public String getSurround() {
        return surround;
    }

    public List getParams() {
        return params;
    }
}
