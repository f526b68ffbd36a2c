/*
 * Models a named column tied to a table object and turns it into SQL building blocks: comparison
 * Conditions, an Assign, ascending or descending Orders and an As alias. The table label tbl is
 * worked out once, at construction, from the simple class name of tbl_o. The two toString methods
 * build their text through chains of dynamically linked "add" sites. Each addSite links on its
 * first call through Dynamic.bootstrap and stores the CallSite, or the linkage error, in a shared
 * Linkage cell, so later calls reuse that result. equals, hashCode and unapply all use the same
 * three fields: tbl_o, name and tbl.
 */
package lt.vellalor.sql;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lt.lang.Dynamic;
import lt.lang.ImplicitImports;
import lt.lang.LtRuntime;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

/**
 * A column reference that other query parts take as a Selectable; its operator methods return new
 * objects and never change the column.
 */
@ImplicitImports(
        implicitImports = {
                PrimitivesImplicit.class,
                StringImplicit.class,
                CollectionImplicit.class,
                ObjectImplicit.class
        }
)
public class Column implements Selectable {
    // The table object this column belongs to; the constructor reads its class to derive tbl.
    private Object tbl_o;
    private String name;
    // Derived from tbl_o only in the constructor; setTbl_o does not refresh it, and setTbl can set
    // it independently.
    private Object tbl;

    public Column(Object tbl_o, String name) {
        this.tbl_o = tbl_o;
        this.name = name;
        // Reads the class of tbl_o and then that class's simpleName through runtime field access;
        // for example, an instance of a class named User gives tbl "User".
        this.tbl = LtRuntime.getField(LtRuntime.getField(this.tbl_o, "getClass",Column.class), "simpleName",Column.class);
    }

    public Column() {
        // Delegates with both tbl_o and name null, so the derivation above runs on a null table
        // object.
        this(null, null);
    }

    public Condition gt(Object r) {
        List params;
        // Every comparison wraps its operand(s) in a fresh list, so Condition always receives
        // operands in the same shape whatever the operator.
        params = new LinkedList();
        params.add(r);
        return new Condition(">", this, params);
    }

    public Condition lt(Object r) {
        List params;
        params = new LinkedList();
        params.add(r);
        return new Condition("<",this, params);
    }

    public Condition ge(Object r) {
        List params;
        params = new LinkedList();
        params.add(r);
        return new Condition(">=",this,params);
    }

    public Condition le(Object r) {
        List params;
        params = new LinkedList();
        params.add(r);
        return new Condition("<=",this,params);
    }

    public Condition equal(Object r) {
        List params;
        params = new LinkedList();
        params.add(r);
        return new Condition("=",this, params);
    }

    public Condition notEqual(Object r) {
        List params;
        params = new LinkedList();
        params.add(r);
        return new Condition("<>",this,params);
    }

    // The list holds two entries in the order from, to; Condition reads them in that order for the
    // two bounds.
    public Condition between(Object from, Object to) {
        List params;
        params = new LinkedList();
        params.add(from);
        params.add(to);
        return new Condition("between",this, params);
    }

    // The aggregate is added as one element and is not spread, so the list has size one even when
    // agg holds many values.
    public Condition in(Object agg) {
        List params;
        params = new LinkedList();
        params.add(agg);
        return new Condition("in",this,params);
    }

    public Condition like(Object s) {
        List params;
        params = new LinkedList();
        params.add(s);
        return new Condition("like",this, params);
    }

    public Assign assign(Object r) {
        return new Assign(this,r);
    }

    public Order desc() {
        // false marks descending here and asc passes true; Order tells the two apart only by this
        // flag.
        return new Order(this,false);
    }

    public Order asc() {
        return new Order(this,true);
    }

    public As as(String nm) {
        return new As(this,nm);
    }

    // Joins, left to right through six add sites, the sequence surround, tbl, surround, ".",
    // surround, name, surround, reading the surround property of the argument four times; for
    // example, a backquote surround with tbl "User" and name "id" gives the sequence ` User ` . `
    // id `.
    public String toString(Object surround) {
        return (String) LtRuntime.cast(addSite0(Object.class, addSite1(Object.class, addSite2(Object.class, addSite3(Object.class, addSite4(Object.class, addSite5(Object.class, LtRuntime.getField(surround,"surround",Column.class), null, this.tbl), null, LtRuntime.getField(surround,"surround",Column.class)), null, "."), null, LtRuntime.getField(surround,"surround",Column.class)), null, name), null, LtRuntime.getField(surround,"surround",Column.class)), String.class, Column.class);
    }

    @Override
    public String toString() {
        // Runs seven add sites in order: "Column(" with "tbl_o=", then tbl_o, ", name=", name, ",
        // tbl=", tbl and ")"; the result is cast to String.
        return (String) LtRuntime.cast(addSite6(Object.class, addSite7(Object.class, addSite8(Object.class, addSite9(Object.class, addSite10(Object.class, addSite11(Object.class, addSite12(String.class, "Column(", null, "tbl_o="), null, this.tbl_o), null, ", name="), null, name), null, ", tbl="), null, this.tbl), null, ")"), String.class, Column.class);
    }

    @Override
    public int hashCode() {
        // Sums the three field hashes; the int addition wraps silently on overflow.
        return LtRuntime.getHashCode(this.tbl_o) + LtRuntime.getHashCode(name) + LtRuntime.getHashCode(this.tbl);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test comes first, so the field reads on o only happen when o is a Column;
        // the three fields are then compared in order through LtRuntime.is, and the check stops at
        // the first one that differs.
        return (o instanceof Column && LtRuntime.is(LtRuntime.getField(o,"tbl_o",Column.class), this.tbl_o,Column.class)) && LtRuntime.is(LtRuntime.getField(o,"name",Column.class), name,Column.class) && LtRuntime.is(LtRuntime.getField(o,"tbl",Column.class), this.tbl,Column.class);
    }

    public Object getTbl_o() {
        return tbl_o;
    }

    public void setTbl_o(Object tbl_o) {
        this.tbl_o = tbl_o;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTbl() {
        return tbl;
    }

    // Changing tbl here does not touch tbl_o, so the label and the table object can drift apart.
    public void setTbl(Object tbl) {
        this.tbl = tbl;
    }

    // Returns the fields in a fixed order, tbl_o, name, tbl, for pattern matching; a null o fails
    // on the first field access.
    public static List unapply(Column o) {
        List l;
        l = new LinkedList();
        l.add(o.tbl_o);
        l.add(o.name);
        l.add(o.tbl);
        return l;
    }

    // Caches lazily linked call sites and the bootstrap handle, one cell each.
    private static final class Linkage {

        /**
         * Cell 1 holds the bootstrap handle, cell 0 holds addSite0, and each addSiteN with N of 1
         * or more uses cell N+1, which fills all fourteen slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

        /**
         * The callers here set either value or error, never both.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store its Linkage; a racing thread drops
            // its own and returns the stored one, so every caller sees one result.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on every later call, so a site that failed once is
         * never linked a second time.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments must be the lookup, the site name and the requested MethodType, in that order.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object out = bootstrap.invokeWithArguments(arguments);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) out).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                // Errors such as a BootstrapMethodError pass through unchanged, so the addSite
                // catch of LinkageError caches them.
                throw e;
            } catch (Throwable t) {
                // Other throwables are wrapped so that callers only have to handle LinkageError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap that takes at least two parameters and has a Lookup as
                // its first one.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is reused as it is instead of being wrapped
            // again.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Each exception type maps to its matching error: IllegalAccessException to
            // IllegalAccessError, and so on; anything else stays IncompatibleClassChangeError.
            LinkageError out = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) out = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) out = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) out = new NoSuchFieldError(cause.getMessage());
            // Chains the underlying cause when there is one, or otherwise the reflective exception
            // itself.
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }

        /**
         * Rethrows any throwable, checked or not, without declaring it; it never returns, and
         * callers write throw pass(t) only so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Each call site is linked with the type given here, so it must match the
    // addSite parameter types.
    private static MethodType objectAddType(){return MethodType.methodType(Object.class, Class.class, Object.class, Object.class, Object.class);}
    // Only ret is used; a, b and c are not read and serve as the parameter types of the addSite
    // that calls it.
    private static MethodType stringAddType(Class ret, Object a, Object b, String c)
            { return MethodType.methodType(ret, new Class[]{Class.class, Object.class, Object.class, String.class}); }

    // Resolves Dynamic.bootstrap once and keeps it (or its failure) in cell 1.
    private static MethodHandle bootstrapHandle(){ Linkage l = Linkage.cells.get(1);
        // Both lookup failures are cached in cell 1, so when Dynamic.bootstrap cannot be found
        // every site fails with the same error.
        if(l == null) try{ MethodHandle h = MethodHandles.lookup().findStatic(Dynamic.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)); l = Linkage.keep(1, h, null); } catch(ReflectiveOperationException e){ l = Linkage.keep(1, null, Linkage.failure(e)); } catch(LinkageError e){ l = Linkage.keep(1, null, e); }
        return (MethodHandle) l.get(); }

    // Unlike the other sites, the first operand is declared String (see stringPairAddType), since this site
    // always starts from the literal "Column(".
    private static Object addSite12(Class callerClass, String o1, Object o2, String name) {
        // Cell 13; this site starts the plain toString chain, joining "Column(" with "tbl_o=".
        Linkage l = Linkage.cells.get(13);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringPairAddType(Object.class, o1, o2, name));
            // A failure from site or bootstrapHandle is kept in cell 13, so later calls throw it
            // again without trying to link.
            l = Linkage.keep(13, site, null);
        } catch(LinkageError e){ l = Linkage.keep(13, null, e); }
        try {
            // invokeExact needs the static argument and return types to equal the linked type,
            // which is why the result is cast to Object.
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    private static MethodType stringPairAddType(Class ret, Object a, Object b, String c)
            { return MethodType.methodType(ret, new Class[]{Class.class, String.class, Object.class, String.class}); }

    // Cell 7; the last step of toString(), appending ")".
    private static Object addSite6(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(7);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(7, site, null);
        } catch(LinkageError e){ l = Linkage.keep(7, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 12; in toString() it appends tbl_o to the "Column(tbl_o=" prefix.
    private static Object addSite11(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(12);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(12, site, null);
        } catch(LinkageError e){ l = Linkage.keep(12, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 8; in toString() it appends tbl after ", tbl=".
    private static Object addSite7(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(8);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(8, site, null);
        } catch(LinkageError e){ l = Linkage.keep(8, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 4; in toString(surround) it appends "." after the closing surround of the table part.
    private static Object addSite3(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(4);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(4, site, null);
        } catch(LinkageError e){ l = Linkage.keep(4, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 10; in toString() it appends name after ", name=".
    private static Object addSite9(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(10);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(10, site, null);
        } catch(LinkageError e){ l = Linkage.keep(10, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 6; the first step of toString(surround), joining the surround with tbl.
    private static Object addSite5(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(6);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(6, site, null);
        } catch(LinkageError e){ l = Linkage.keep(6, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 9; in toString() it appends ", tbl=".
    private static Object addSite8(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(9);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(9, site, null);
        } catch(LinkageError e){ l = Linkage.keep(9, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 0, the only site not stored at its own index plus one; it appends the final surround in
    // toString(surround).
    private static Object addSite0(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(0);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(0, site, null);
        } catch(LinkageError e){ l = Linkage.keep(0, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 3; in toString(surround) it appends the surround that opens the column name.
    private static Object addSite2(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(3);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(3, site, null);
        } catch(LinkageError e){ l = Linkage.keep(3, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 2; in toString(surround) it appends name.
    private static Object addSite1(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(2);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(2, site, null);
        } catch(LinkageError e){ l = Linkage.keep(2, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 11; in toString() it appends ", name=" after tbl_o.
    private static Object addSite10(Class callerClass, Object o1, Object o2, String name) {
        Linkage l = Linkage.cells.get(11);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", stringAddType(Object.class, o1, o2, name));
            l = Linkage.keep(11, site, null);
        } catch(LinkageError e){ l = Linkage.keep(11, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, name);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }

    // Cell 5; in toString(surround) it appends the surround that closes tbl.
    private static Object addSite4(Class callerClass, Object o1, Object o2, Object o3) {
        Linkage l = Linkage.cells.get(5);
        if(l == null) try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", objectAddType());
            l = Linkage.keep(5, site, null);
        } catch(LinkageError e){ l = Linkage.keep(5, null, e); }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(callerClass, o1, o2, o3);
        } catch(Throwable _site_invocation_throwable){ throw Linkage.pass(_site_invocation_throwable); }

    }
}
