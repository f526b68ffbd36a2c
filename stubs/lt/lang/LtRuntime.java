// Stand-in for the lt.lang runtime that the compiled sources call, written from its callers.
package lt.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class LtRuntime {
    /** o's public field name, else its getter getName(), else its zero-argument method name(); null on null. */
    public static Object getField(Object o, String name, Class caller) {
        if (o == null) return null;
        Class<?> c = o.getClass();
        try {
            return c.getField(name).get(o);
        } catch (NoSuchFieldException ignored) {
            // no public field: try the getter, then the method of that name
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String m : new String[]{getter, name}) {
            try {
                return invoke(c.getMethod(m), o);
            } catch (NoSuchMethodException ignored) {
                // try the next form
            }
        }
        throw new NoSuchFieldError(c.getName() + "." + name);
    }

    /** Invokes method on target, passing on what the method throws unwrapped. */
    static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw LtRuntime.<RuntimeException>pass(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }

    public static Object cast(Object o, Class type, Class caller) {
        if (o == null || type.isInstance(o)) return o;
        throw new ClassCastException(o.getClass().getName() + " cannot be cast to " + type.getName());
    }

    public static boolean is(Object a, Object b, Class caller) {
        return Objects.equals(a, b);
    }

    public static int getHashCode(Object o) {
        return Objects.hashCode(o);
    }
}
