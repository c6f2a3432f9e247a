/*
 * Builds an HTTP route table from service objects by reflection. Each object must implement
 * exactly one interface, and the interface methods that carry a Retrofit GET, PUT, POST, DELETE or
 * HEAD annotation become routes keyed by the annotation's path. Each route is a MethodInvoker that
 * decodes request data and calls the method. That invoker is wrapped in a MethodFilteredRoute,
 * which only answers the annotated HTTP method. A PATCH annotation anywhere stops route building
 * with an exception.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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

public class ApiRouter {

	private static final Logger log = LoggerFactory.getLogger(ApiRouter.class);
	/**
	 * Built when the class initializes; a failure in createConverter is logged and rethrown, which
	 * stops the class from initializing.
	 */
	private static final Converter converter = createConverter();

	private static Converter createConverter() {
		try {
			return new GsonConverter(GsonFactory.createGson());
		} catch (Exception e) {
			log.warn("Could not create converter", e);
			throw new IllegalArgumentException("Could not find converter", e);
		}
	}

	public static Map<String, RequestHandler> createRoutes(
		Converter converter,
		CallableExecutor executor,
		Object... implementations) {

		Map<String, RequestHandler> routes = new HashMap<>();
		for (Object implementation : implementations) {
			// The interface, not the implementation class, supplies the methods and their
			// annotations. An object whose class directly implements zero or several interfaces is
			// rejected, and interfaces inherited only through superclasses are not seen by
			// getInterfaces.
			Class<?> i = getServiceInterface(implementation);
			for (Method method : i.getMethods()) {
				RouteMapping mapping = findMapping(method);
				if (mapping == null) {
					continue;
				}
				log.trace("Found {} {} -> {}", mapping.httpMethod, mapping.path, method);
				boolean usesRequestContext = method.isAnnotationPresent(RequestScoped.class);
				MethodInvoker invoker = new MethodInvoker(converter, implementation, method,
					executor, usesRequestContext);
				invoker.validateParameters();
				RequestHandler handler = new MethodFilteredRoute(invoker, mapping.httpMethod);
				// Routes are keyed by path alone, so a later method with the same path replaces
				// the earlier one even if its HTTP method differs. Which one survives follows the
				// order in which reflection returns the methods.
				routes.put(mapping.path, handler);
			}
		}
		return routes;
	}

	private static Class<?> getServiceInterface(Object implementation) {
		Class<?>[] interfaces = implementation.getClass().getInterfaces();
		if (interfaces.length != 1) {
			throw new IllegalArgumentException("Single interface expected for " + implementation
				+ " instead of " + Arrays.toString(interfaces));
		}
		return interfaces[0];
	}

	/**
	 * The first annotation that maps to a verb wins, in the order reflection reports annotations.
	 */
	private static RouteMapping findMapping(Method method) {
		for (Annotation annotation : method.getAnnotations()) {
			RouteMapping mapping = toMapping(annotation);
			if (mapping != null) {
				return mapping;
			}
		}
		return null;
	}

	private static RouteMapping toMapping(Annotation annotation) {
		Class<? extends Annotation> type = annotation.annotationType();
		if (type.equals(GET.class)) {
			return new RouteMapping(NanoHTTPD.Method.GET, ((GET) annotation).value());
		}
		if (type.equals(PUT.class)) {
			return new RouteMapping(NanoHTTPD.Method.PUT, ((PUT) annotation).value());
		}
		if (type.equals(POST.class)) {
			return new RouteMapping(NanoHTTPD.Method.POST, ((POST) annotation).value());
		}
		if (type.equals(DELETE.class)) {
			return new RouteMapping(NanoHTTPD.Method.DELETE, ((DELETE) annotation).value());
		}
		if (type.equals(HEAD.class)) {
			return new RouteMapping(NanoHTTPD.Method.HEAD, ((HEAD) annotation).value());
		}
		if (type.equals(PATCH.class)) {
			throw new IllegalArgumentException(type + " is not supported by NanoHttpd.");
		}
		return null;
	}

	static class RouteMapping {
		public final NanoHTTPD.Method httpMethod;
		public final String path;

		private RouteMapping(NanoHTTPD.Method httpMethod, String path) {
			this.httpMethod = httpMethod;
			this.path = path;
		}
	}

}
