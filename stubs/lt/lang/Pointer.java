// Stand-in for the lt.lang runtime that the compiled sources call, written from its callers.
package lt.lang;

public class Pointer {
    private Object value;

    public Pointer(boolean nonNull, boolean nonEmpty) {
    }

    public Pointer set(Object value) {
        this.value = value;
        return this;
    }

    public Object get() {
        return value;
    }
}
