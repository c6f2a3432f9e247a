/*
 * Builds a RequestHandler from an object that implements exactly one interface. Each interface
 * method with a GET, PUT, POST, DELETE or HEAD annotation becomes a ReflectiveHandler, wrapped in
 * a MethodFilteredHandler for that HTTP method and stored under its path, with a leading slash
 * added when missing. The resulting RoutingHandler matches requests by exact path. All handlers
 * share one static Gson-based converter.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;

/**
 * Finds handler methods and routes requests to them by HTTP method and path.
 */
public class HandlerFactory {
    private static final Logger log = LoggerFactory.getLogger(HandlerFactory.class);

    /**
     * Created once at class load; if it fails, the IllegalArgumentException surfaces as an
     * initialization error of this class.
     */
    private static final Converter converter = createConverter();

    private static Converter createConverter() {
        try {
            return new GsonConverter(ClassNameMapper.createGson());
        } catch (Exception e) {
            log.warn("Could not create converter", e);
            throw new IllegalArgumentException("Could not find converter", e);
        }
    }

    /**
     * Provide an object that implements a single interface. This factory will scan the
     * interface and look for valid handler methods and route them accordingly.
     */
    public static RequestHandler create(Object object) {
        log.debug("Creating handler for {}", object);
        // Only interfaces declared directly by the object's class count; interfaces of its
        // superclasses are not returned by getInterfaces.
        Class[] ifaces = object.getClass().getInterfaces();
        if (ifaces.length != 1) {
            throw new IllegalArgumentException("Single interface expected for " + object + " instead of "
                    + Arrays.toString(ifaces));
        }

        Class<?> clazz = ifaces[0];
        RouteTable routes = new RouteTable();

        // For an interface, getMethods also returns methods inherited from its superinterfaces, so
        // those routes are registered too.
        for (Method method : clazz.getMethods()) {
            RouteMapping route = findRouteAnnotation(method);
            if (route != null) {
                log.trace("Found {} {} -> {}", route.httpMethod, route.path, method);
                boolean requiresContext = method.isAnnotationPresent(RequiresContext.class);
                ReflectiveHandler reflectiveHandler = new ReflectiveHandler(converter, object, method, requiresContext);
                // Fails at setup time if a Query parameter has a type ParamConverters cannot
                // parse.
                reflectiveHandler.validateParameters();
                String routePath = route.path;
                MethodFilteredHandler filteredHandler = new MethodFilteredHandler(reflectiveHandler, route.httpMethod);
                // One handler per path: 'items' and '/items' both become '/items', and a second
                // method on the same path replaces the earlier entry even when its HTTP method
                // differs.
                routes.routes.put(routePath.startsWith("/") ? routePath : "/" + routePath, filteredHandler);
            }
        }
        return new RoutingHandler(routes.routes);
    }

    /**
     * Returns the first supported verb annotation on the method, or null when there is none; a
     * PATCH annotation seen before any supported one aborts handler creation.
     */
    private static RouteMapping findRouteAnnotation(Method method) {
        RouteMapping result = null;
        for (Annotation annotation : method.getAnnotations()) {
            Class<? extends Annotation> annotationType = annotation.annotationType();
            result = null;
            if (annotationType.equals(GET.class)) {
                result = new RouteMapping(NanoHTTPD.Method.GET, ((GET) annotation).value());
            } else if (annotationType.equals(PUT.class)) {
                result = new RouteMapping(NanoHTTPD.Method.PUT, ((PUT) annotation).value());
            } else if (annotationType.equals(POST.class)) {
                result = new RouteMapping(NanoHTTPD.Method.POST, ((POST) annotation).value());
            } else if (annotationType.equals(DELETE.class)) {
                result = new RouteMapping(NanoHTTPD.Method.DELETE, ((DELETE) annotation).value());
            } else if (annotationType.equals(HEAD.class)) {
                result = new RouteMapping(NanoHTTPD.Method.HEAD, ((HEAD) annotation).value());
            } else if (annotationType.equals(PATCH.class)) {
                throw new IllegalArgumentException(annotationType + " is not supported by NanoHttpd.");
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Pairs an HTTP method with the path exactly as written in the annotation, before any leading
     * slash is added.
     */
    static final class RouteMapping {

        public final NanoHTTPD.Method httpMethod;
        public final String path;

        private RouteMapping(NanoHTTPD.Method httpMethod, String path) {
            this.httpMethod = httpMethod;
            this.path = path;
        }
    }
}
