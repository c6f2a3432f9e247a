package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zt.jrebel.android.ide.spi.IdeEndpoint;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/** The service's calls of IdeEndpoint (a Retrofit client, as 009 makes them) served by the plug-in's NanoServer routes. */
class IdeHttpApiTest {

  @Test
  void servesTheServiceCallsAndAnswersErrors() throws Exception {
    List<String> calls = new ArrayList<>();
    Object handler = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IdeEndpoint.class}, (proxy, method, args) -> {
      if (method.getName().equals("notifyCrash") && args.length == 2) throw new IllegalStateException("Unknown service with id=" + args[0]);
      calls.add(method.getName() + Arrays.toString(args));
      return null;
    });
    GsonConverter converter = new GsonConverter(GsonFactory.createGson());
    RouterBuilder routes = new RouterBuilder().addHandlers(ApiRouter.createRoutes(converter, new CallableExecutor.DirectCallableExecutor(), handler));
    NanoServer server = new NanoServer(new LoggingHandler(routes.build()));
    server.start();
    try {
      IdeEndpoint ide = new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + server.getListeningPort())
          .setConverter(converter).build().create(IdeEndpoint.class);
      ide.notifyServiceProgress("run-1", ServiceProgress.READY);
      ide.notifyServiceInfo("run-1", 42, 8081);
      ide.attachDebugger(5005, "emulator-5554");
      ide.notifyCrash("java.lang.VerifyError");
      assertEquals(Arrays.asList("notifyServiceProgress[run-1, READY]", "notifyServiceInfo[run-1, 42, 8081]",
          "attachDebugger[5005, emulator-5554]", "notifyCrash[java.lang.VerifyError]"), calls);
      // a callback for a run the IDE does not know fails on the server
      assertEquals(500, assertThrows(RetrofitError.class, () -> ide.notifyCrash("run-2", new retrofit.mime.TypedString("boom"))).getResponse().getStatus());
      // a GET where only PUT is served is not found
      RetrofitError notFound = assertThrows(RetrofitError.class, () -> new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + server.getListeningPort())
          .build().create(Get.class).desugarNonIncremental());
      assertEquals(404, notFound.getResponse().getStatus());
    } finally {
      server.stop();
    }
  }

  interface Get {
    @retrofit.http.GET("/desugarNonIncremental")
    Void desugarNonIncremental();
  }
}
