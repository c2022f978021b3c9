package com.alletec.doris.ext;

import com.alletec.doris.CoreTestSupport;



import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Media served from 127.0.0.1, a recording player output and a playback loop for the ext tests. */
public final class ExtTestSupport {

  /** An HTTP server on 127.0.0.1 answering from a path → body map, recording every path asked for. */
  public static final class MediaServer implements AutoCloseable {
    /**
     * Concurrent map, because the handler reads it on the server's thread while tests put files.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Records the full request URI, query included, while the lookup below uses the path alone.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MediaServer() throws IOException {
      // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 means the
      // system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        byte[] body = files.get(path);
        // An unknown path gets 404 with length -1, meaning no body. A known path gets a fixed
        // length equal to its body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        }
        // Closing ends the exchange in both cases, including the 404 that never opens a body
        // stream.
        exchange.close();
      });
      server.start();
    }

    /**
     * Returns this so puts can be chained.
     */
    public MediaServer put(String path, byte[] body) {
      files.put(path, body);
      return this;
    }

    public MediaServer put(String path, String body) {
      return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      // Stops at once, without waiting for exchanges still open.
      server.stop(0);
    }
  }

  /** Keeps every player and ad event it is given. */
  public static class RecordingOutput implements DorisPlayerOutput {
    /**
     * Copy-on-write lists, because events arrive on player threads while the test thread iterates
     * them.
     */
    public final List<DorisPlayerEvent> playerEvents = new CopyOnWriteArrayList<>();
    public final List<DorisAdEvent> adEvents = new CopyOnWriteArrayList<>();

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
      playerEvents.add(event);
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
      adEvents.add(event);
    }

    /**
     * True if the state was ever reported, even if the player has left it since.
     */
    public boolean reached(DorisPlayerEvent.State state) {
      for (DorisPlayerEvent event : playerEvents) {
        if (event.event == DorisPlayerEvent.Event.STATE_CHANGED && event.details.state == state) {
          return true;
        }
      }
      return false;
    }

    public boolean has(DorisAdEvent.Event event) {
      for (DorisAdEvent adEvent : adEvents) {
        if (adEvent.event == event) {
          return true;
        }
      }
      return false;
    }
  }

  /** AAC LC ADTS frames, 44.1 kHz stereo: core's test media. */
  public static byte[] adts(double seconds) {
    return CoreTestSupport.adts(seconds);
  }

  /** Runs the main looper (and gives the playback thread time) until the condition holds or the time is up. */
  public static boolean runUntil(BooleanSupplier condition, long maxPlayerMs) {
    return CoreTestSupport.runUntil(condition, maxPlayerMs);
  }

  /**
   * An instance of an interface (IMA's are all interfaces) answering each method named in {@code answers}
   * with its value, or with the result of its {@code Function<Object[], Object>} applied to the arguments;
   * any other method answers false, zero or null.
   */
  @SuppressWarnings("unchecked")
  public static <T> T fake(Class<T> type, Map<String, Object> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      if (answers.containsKey(name)) {
        Object answer = answers.get(name);
        // A Function answer gets the raw argument array, which the proxy passes as null for
        // methods that take no arguments.
        return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
      }
      switch (name) {
        // Unless overridden in answers, equals and hashCode go by identity, so fakes behave as
        // distinct keys in sets and maps.
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return type.getSimpleName() + answers;
        default:
          break;
      }
      // Primitive returns need non-null defaults, since a proxy returning null for a primitive
      // throws.
      Class<?> r = method.getReturnType();
      if (r == boolean.class) {
        return false;
      } else if (r == int.class) {
        return 0;
      } else if (r == long.class) {
        return 0L;
      } else if (r == double.class) {
        return 0.0;
      } else if (r == float.class) {
        return 0f;
      }
      return null;
    });
  }

  /** Reads a private field of an object (the tests hand IMA's objects in where its servers would). */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object target, String name) {
    try {
      // Only fields declared on the runtime class itself are found. A superclass field ends in
      // AssertionError.
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Writes a private field the same way, with the same rule that the field must be declared on the
   * runtime class.
   */
  public static void setField(Object target, String name, Object value) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private ExtTestSupport() {}
}
