package kd.tmc.fpm.business.servicefactory;

/**
 * The business services of the app, by their interface: the implementation of "pkg.IXxx" is
 * "pkg.impl.XxxImpl".
 */
public class FpmServiceFactory {

    public static Object getBizService(Class<?> service) {
        String name = service.getPackage().getName() + ".impl." + service.getSimpleName().substring(1) + "Impl";
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation " + name + " of " + service.getName(), e);
        }
    }
}
