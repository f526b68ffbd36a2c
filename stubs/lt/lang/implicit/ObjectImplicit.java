// Stand-in for the lt.lang runtime that the compiled sources call, written from its callers:
// the sources only name this class in @ImplicitImports.
package lt.lang.implicit;

public class ObjectImplicit {
}
