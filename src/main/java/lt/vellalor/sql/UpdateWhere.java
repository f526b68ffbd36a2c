/*
 * Builds the WHERE part of an SQL update: where appends a condition's text to a shared buffer,
 * buildSQL returns that buffer's text and arguments returns the context's params list, both read
 * through LtRuntime field lookups. The condition text comes from a call named toString that is
 * linked on first use through Dynamic.bootstrap and then reused. The call site and the bootstrap
 * handle are cached in a two-slot atomic array, and a linking failure is cached too, so it is
 * rethrown on every later call.
 */
package lt.vellalor.sql;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lt.lang.Dynamic;
import lt.lang.ImplicitImports;
import lt.lang.LtRuntime;
import lt.lang.implicit.CollectionImplicit;
import lt.lang.implicit.ObjectImplicit;
import lt.lang.implicit.PrimitivesImplicit;
import lt.lang.implicit.StringImplicit;

@ImplicitImports(implicitImports = {PrimitivesImplicit.class, StringImplicit.class, CollectionImplicit.class, ObjectImplicit.class})
public class UpdateWhere implements SQLBuilder {
    private SQL context;
    // Appended to in place, so repeated where calls join their conditions with no separator added
    // here.
    private StringBuilder sb;

    public UpdateWhere(SQL context, StringBuilder sb) {
        this.context = context;
        this.sb = sb;
    }

    public UpdateWhere where(Object con) {
        // Null fills the third parameter slot, and the context goes last so the linked toString
        // receives the SQL state.
        sb.append(dynamicToString(Object.class, con, null, context));
        return this;
    }

    @Override
    public String buildSQL() {
        // Reads sb's toString with UpdateWhere as the caller class, then casts the result to
        // String.
        return (String) LtRuntime.cast(LtRuntime.getField(sb, "toString", UpdateWhere.class), String.class,
                UpdateWhere.class);
    }

    @Override
    public List arguments() {
        return (List) LtRuntime.cast(LtRuntime.getField(context, "params", UpdateWhere.class), List.class,
                UpdateWhere.class);
    }

    private static Object dynamicToString(Class owner, Object value, Object extra, SQL sql) {
    	// Slot 0 holds the call site, and null means not linked yet; racing threads may both link,
    	// but keep stores only the first result.
    	Linkage linked = Linkage.cells.get(0);
    	if (linked == null) try {
    		Object siteVal = Linkage.site(bootstrapHandle(),
    				MethodHandles.lookup(),
    				"toString",
    				siteType());
    		linked = Linkage.keep(0, siteVal, null);
    	} catch (LinkageError error) {
    		linked = Linkage.keep(0, null, error);
    	}
    	try {
    		// invokeExact needs exactly (Class, Object, Object, SQL)Object, hence the Object cast;
    		// other static types throw WrongMethodTypeException.
    		return (Object) ((CallSite) linked.get()).getTarget().invokeExact(owner, value, extra, sql);
    	} catch (Throwable thrown) {
    		// The throwable propagates unchanged, checked or not, with no wrapping.
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
    	// Slot 1 holds the handle to Dynamic.bootstrap; lookup failures become LinkageErrors
    	// through failure and are cached like successes.
    	Linkage linked = Linkage.cells.get(1);
    	if (linked == null) try {
    		MethodType type = bootstrapType();
    		Object constant = MethodHandles.lookup().findStatic(Dynamic.class, "bootstrap", type);
    		linked = Linkage.keep(1, constant, null);
    	} catch (ReflectiveOperationException error) {
    		linked = Linkage.keep(1, null, Linkage.failure(error));
    	} catch (LinkageError error) {
    		linked = Linkage.keep(1, null, error);
    	}
    	return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
    	Class<?>[] parameters = new Class<?>[] {
    			MethodHandles.Lookup.class,
    			String.class,
    			MethodType.class
    	};
    	return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
    	// Must match the invokeExact arguments, and site checks the returned target against it.
    	Class<?>[] descriptor = new Class<?>[] {
    			Class.class, Object.class, Object.class, SQL.class
    	};
    	return MethodType.methodType(Object.class, descriptor);
    }

    // Holds a linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
    	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    	final Object value;
    	final LinkageError error;
    	Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    	static Linkage keep(int cell, Object value, LinkageError error) {
    		// Only a store into an empty slot succeeds; returning the slot's current value makes a
    		// losing thread adopt the winner's entry.
    		cells.compareAndSet(cell, null, new Linkage(value, error));
    		return cells.get(cell);
    	}

    	Object get() {
    		if (error != null) {
    			// A cached failure is rethrown on each use rather than retried.
    			throw error;
    		}
    		return value;
    	}

    	static Object site(MethodHandle bootstrap, Object... args) {
    		try {
    			Object made = bootstrap.invokeWithArguments(args);
    			if (!(made instanceof CallSite)) {
    				throw new ClassCastException();
    			}
    			// args[2] is the requested MethodType; a call site whose target has another type
    			// is rejected.
    			if (!((CallSite) made).getTarget().type().equals(args[2])) {
    				throw new WrongMethodTypeException();
    			}
    			return made;
    		} catch (Error error) {
    			throw error;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    	}

    	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
    			if (bootstrap.type().parameterCount() < 2)
    				throw new BootstrapMethodError();
    			if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
    				throw new BootstrapMethodError();
    			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    		} catch (Error error) {
    			throw error;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    	}

    	static LinkageError failure(ReflectiveOperationException thrown) {
    		// An existing LinkageError cause is reused; otherwise IllegalAccessException,
    		// NoSuchMethodException and NoSuchFieldException map to their matching errors, and
    		// anything else becomes IncompatibleClassChangeError.
    		if (thrown.getCause() instanceof LinkageError) {
    			return (LinkageError) thrown.getCause();
    		}
    		LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    		if (thrown instanceof IllegalAccessException) {
    			error = new IllegalAccessError(thrown.getMessage());
    		}
    		if (thrown instanceof NoSuchMethodException) {
    			error = new NoSuchMethodError(thrown.getMessage());
    		}
    		if (thrown instanceof NoSuchFieldException) {
    			error = new NoSuchFieldError(thrown.getMessage());
    		}
    		// The cause is the original exception's cause when present, else the exception itself.
    		error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    		return error;
    	}

    	@SuppressWarnings("unchecked")
    	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    		throw (T) thrown;
    	}
    }
}
