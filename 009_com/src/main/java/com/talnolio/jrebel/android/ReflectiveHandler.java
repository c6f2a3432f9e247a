/*
 * Adapts one Java method to a RequestHandler. For each request it builds the argument array from
 * the body, query parameters or headers, as each parameter's Retrofit annotation says, then
 * invokes the method on the target and serializes the return value with the shared Converter into
 * a 200 response. HandlerFactory calls validateParameters once at setup so unsupported query types
 * fail before any request arrives.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;
import com.zt.jrebel.android.http.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.converter.Converter;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Given an object and a method it then accepts and executes requests and returns the result.
 */
public class ReflectiveHandler implements RequestHandler {
    private static final Logger log = LoggerFactory.getLogger(ReflectiveHandler.class);

    private final Converter converter;
    private final Object target;
    private final Method method;
    /**
     * When true, the request is published in CurrentRequest's thread-local for the duration of the
     * method call.
     */
    private final boolean needsContext;

    public ReflectiveHandler(Converter converter, Object target, Method method, boolean requiresContext) {
        this.converter = converter;
        this.target = target;
        this.method = method;
        this.needsContext = requiresContext;
    }

    /**
     * Checks method parameters for supported annotations.
     */
    public final void validateParameters() {
        // Only Query parameter types are checked here, against ParamConverters.supports; an
        // AssertionError stops handler creation.
        Class<?>[] parameterTypes = method.getParameterTypes();
        Annotation[][] parameters = method.getParameterAnnotations();
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> paramType = parameterTypes[i];
            Annotation[] annotations = parameters[i];
            if (hasAnnotation(annotations, Query.class)) {
                if (!ParamConverters.supports(paramType)) {
                    throw new AssertionError(method + " has unsupported parameter type " + paramType.getName());
                }
            }
        }
    }

    @Override
    public final Response handle(IHTTPSession request) {
        try {
            Class<?>[] parameterTypes = method.getParameterTypes();
            Annotation[][] parameters = method.getParameterAnnotations();
            // One slot per declared parameter, filled in order; a parameter that cannot be
            // resolved aborts the whole request.
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                int paramNr = i + 1;
                Class<?> paramType = parameterTypes[i];
                Annotation[] annotations = parameters[i];
                log.debug("Handling {}. parameter {}", paramNr, paramType);
                // grab the arguments from various sources
                Object arg;
                // Body takes precedence: a parameter annotated with both Body and Query is read
                // from the body.
                if (hasAnnotation(annotations, Body.class)) {
                    byte[] byteArray = ClassNameMapper.readBody(request);
                    String contentType = request.getHeaders().get("content-type");
                    // A content type is required even for TypedString, which is built straight
                    // from the UTF-8 text and never goes through the converter.
                    if (contentType == null) {
                        throw new IllegalArgumentException("Request is missing content type");
                    }
                    log.debug("Raw request: {} {}", contentType, new String(byteArray));
                    TypedByteArray typedInput = new TypedByteArray(contentType, byteArray);
                    arg = paramType == TypedString.class ? new TypedString(new String(byteArray, "UTF-8")) : converter.fromBody(typedInput, paramType);
                    log.debug("Request: {}", arg);
                } else {
                    Query queryParam = findAnnotation(annotations, Query.class);
                    if (queryParam != null) {
                        // A missing query parameter yields null, which each parser treats in its
                        // own way, e.g. false for Boolean.
                        String rawValue = request.getParms().get(queryParam.value());
                        log.debug("Query param: {} {}", queryParam, rawValue);
                        arg = ParamConverters.convert(rawValue, paramType);
                    } else {
                        Header headerParam = findAnnotation(annotations, Header.class);
                        if (headerParam == null) {
                            // The two messages tell an unannotated parameter apart from one
                            // carrying only unknown annotations.
                            if (annotations.length == 0) {
                                throw new IllegalArgumentException(paramNr + ". parameter of " + method + " is not annotated.");
                            } else {
                                throw new IllegalArgumentException("Unsupported annotations: " + Arrays.toString(annotations));
                            }
                        }
                        // Header values go through the same ParamConverters as query values, so
                        // the parameter type must be registered there.
                        String rawValue = request.getHeaders().get(headerParam.value());
                        log.debug("Header param: {} {}", headerParam, rawValue);
                        arg = ParamConverters.convert(rawValue, paramType);
                    }
                }
                arguments[i] = arg;
            }
            // then call method
            if (needsContext) {
                CurrentRequest.current.set(request);
            }
            Object object;
            try {
                object = method.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                // Unwrapping means RequestServer's error response shows the method's own exception
                // and stack trace rather than the reflection wrapper.
                Throwable cause = e.getCause();
                // rethrow the cause if it is an exception, otherwise the wrapper itself
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                } else {
                    throw e;
                }
            } finally {
                if (needsContext) {
                    CurrentRequest.current.remove();
                }
            }
            log.debug("Response: {}", object);
            // The whole body is buffered in memory so its exact length is known for the
            // fixed-length response; a null return value is passed to the converter as is.
            TypedOutput typedOutput = converter.toBody(object);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            typedOutput.writeTo(baos);
            byte[] byteArray = baos.toByteArray();
            log.debug("Raw response: {} {}", typedOutput.mimeType(), new String(byteArray));
            // serialize to HTTP
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, typedOutput.mimeType(), new ByteArrayInputStream(byteArray), byteArray.length);
        } catch (Throwable e) {
            // Every failure leaves handle as it was thrown, checked or not, so RequestServer turns
            // it into a 500 response with the stack trace.
            throw rethrow(e);
        }
    }

    private static boolean hasAnnotation(Annotation[] annotations, Class<? extends Annotation> annClass) {
        return findAnnotation(annotations, annClass) != null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> annClass) {
        for (Annotation annotation : annotations) {
            // Skips null entries and matches the exact annotation type, returning the first match.
            if (annotation != null && annClass.equals(annotation.annotationType())) {
                return (T) annotation;
            }
        }
        return null;
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Only the throw runs; the RuntimeException return type lets callers write "throw
        // rethrow(e)" so the compiler sees the method end there.
        throw (T) thrown;
    }

}
