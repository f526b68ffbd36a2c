// Stand-in for the lt.lang runtime that the compiled sources call, written from its callers.
package lt.lang;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public class Dynamic {
    private static final MethodHandle CALL;

    static {
        try {
            CALL = MethodHandles.lookup().findStatic(Dynamic.class, "call", MethodType.methodType(
                    Object.class, String.class, Class.class, Object.class, Object.class, Object.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Links a site of type (Class caller, Object target, Object unused, X arg) that does the operation name. */
    public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        return new ConstantCallSite(MethodHandles.insertArguments(CALL, 0, name).asType(type));
    }

    private static Object call(String name, Class caller, Object target, Object unused, Object arg) {
        if (name.equals("add") && (target instanceof String || arg instanceof String)) {
            return String.valueOf(target) + arg;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1
                    && (arg == null ? !m.getParameterTypes()[0].isPrimitive() : m.getParameterTypes()[0].isInstance(arg))) {
                return LtRuntime.invoke(m, target, arg);
            }
        }
        throw new NoSuchMethodError(target.getClass().getName() + "." + name);
    }
}
