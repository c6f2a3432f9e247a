/*
 * Serves one HTTP route by calling one reflected service method. Each parameter is filled from the
 * request body, a query parameter or a header according to its Retrofit annotation. The call runs
 * through the CallableExecutor, and the Converter turns the return value into a 200 response.
 * Methods marked RequestScoped see the session through RequestContext.current during the call.
 * validateParameters is meant to run once, when the route is registered and before any request.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class MethodInvoker implements RequestHandler {

  private static final Logger log = LoggerFactory.getLogger(MethodInvoker.class);

  private final Converter converter;
  private final Object target;
  private final Method method;
  private final CallableExecutor executor;
  private final boolean usesRequestContext;

  public MethodInvoker(
    Converter converter,
    Object target,
    Method method,
    CallableExecutor executor,
    boolean usesRequestContext) {
    this.converter = converter;
    this.target = target;
    this.method = method;
    this.executor = executor;
    this.usesRequestContext = usesRequestContext;
  }

  public void validateParameters() {
    Class<?>[] parameterTypes = method.getParameterTypes();
    Annotation[][] parameterAnnotations = method.getParameterAnnotations();
    for (int i = 0; i < parameterTypes.length; i++) {
      validateParameter(parameterTypes[i], parameterAnnotations[i]);
    }
  }

  private void validateParameter(Class<?> parameterType, Annotation[] annotations) {
    if (hasAnnotation(annotations, Query.class)) {
      if (!StringConverters.isSupported(parameterType)) {
        throw new AssertionError(method + " has unsupported parameter type " + parameterType.getName());
      }
    }
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    Class<?>[] parameterTypes = method.getParameterTypes();
    Annotation[][] parameterAnnotations = method.getParameterAnnotations();
    Object[] args = new Object[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      // The index is passed 1-based, so log and error messages count parameters from 1.
      args[i] = resolveArgument(session, i + 1, parameterTypes[i], parameterAnnotations[i]);
    }

    Object result;
    // All arguments are resolved before the context is set, so body reading and parameter
    // conversion never see it. The finally block removes it again even when the call fails.
    if (usesRequestContext) {
      RequestContext.current.set(session);
    }
    try {
      result = executor.execute(new Callable<Object>() {
        final Object[] arguments = args;

        @Override
        public Object call() throws Exception {
          return method.invoke(target, arguments);
        }
      });
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // Rethrow the original exception
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      // don't throw other Throwables
      throw e;
    } finally {
      if (usesRequestContext) {
        RequestContext.current.remove();
      }
    }
    return toResponse(result);
  }

  private Object resolveArgument(NanoHTTPD.IHTTPSession session, int i, Class<?> p, Annotation[] a) throws IOException, ConversionException {
    log.trace("Handling {}. parameter {}", i, p);

    // If a parameter carries several of these annotations, Body takes precedence over Query, and
    // Query over Header.
    if (hasAnnotation(a, Body.class)) {
      // Reading the body needs both the content-length and content-type headers. A TypedString
      // parameter gets the raw bytes decoded as UTF-8, bypassing the converter.
      byte[] body = BodyReader.readBody(session);
      String contentType = session.getHeaders().get("content-type");
      if (contentType == null) {
        throw new IllegalArgumentException("Request is missing content type");
      }
      log.trace("Raw request: {} {}", contentType, new String(body));
      if (p.equals(TypedString.class)) {
        return new TypedString(new String(body, "UTF-8"));
      } else {
        TypedByteArray in = new TypedByteArray(contentType, body);
        Object value = converter.fromBody(in, p);
        log.trace("Request: {}", value);
        return value;
      }
    }

    Query query = findAnnotation(a, Query.class);
    if (query != null) {
      // A missing query parameter gives null. StringConverters turns that into null for String,
      // false for boolean types, and an exception for number types.
      String value = session.getParms().get(query.value());
      log.trace("Query param: {} {}", query, value);
      return StringConverters.convert(value, p);
    }

    Header header = findAnnotation(a, Header.class);
    if (header != null) {
      String value = session.getHeaders().get(header.value());
      log.trace("Header param: {} {}", header, value);
      return StringConverters.convert(value, p);
    }

    // A parameter with no annotation, or with only annotations other than Body, Query and Header,
    // fails only when a request reaches this route.
    if (a.length == 0) {
      throw new IllegalArgumentException(i + ". parameter of " + method + " is not annotated.");
    }

    throw new IllegalArgumentException("Unsupported annotations: " + Arrays.toString(a));
  }

  private static boolean hasAnnotation(Annotation[] annotations, Class<? extends Annotation> type) {
    return findAnnotation(annotations, type) != null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> type) {
    for (Annotation annotation : annotations) {
      // Null entries in the array are skipped.
      if (annotation != null && type.equals(annotation.annotationType())) {
        return (T) annotation;
      }
    }
    return null;
  }

  /**
   * The whole response is serialized into memory first so its exact length can be sent. The status
   * is always 200 OK, and the content type comes from the converter's output.
   */
  private NanoHTTPD.Response toResponse(Object response) throws IOException {
    log.trace("Response: {}", response);
    TypedOutput out = converter.toBody(response);
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    out.writeTo(outStream);
    byte[] bytes = outStream.toByteArray();
    log.trace("Raw response: {} {}", out.mimeType(), new String(bytes));
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, out.mimeType(), new ByteArrayInputStream(bytes), bytes.length);
  }

}
