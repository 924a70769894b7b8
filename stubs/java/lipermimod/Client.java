// Stand-in for the lipermimod remote-call library (not served by any registry): connects to a
// peer over a socket and calls the objects it publishes by name. Arguments and results that are
// IRemote travel by reference (the peer calls them back over the same socket), all others are
// serialized. Written from the project's callers.
package lipermimod;

import java.io.*;
import java.lang.reflect.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

public class Client {

  private int heartBeatInterval;
  private Socket socket;
  private ObjectOutputStream out;
  private final AtomicLong ids = new AtomicLong();
  private final Map<Long, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<>();
  private final Map<String, Object> exported = new ConcurrentHashMap<>();
  /** Run when the connection ends (set by the serving side). */
  Runnable lost;

  public Client setHeartBeatInterval(int millis) {
    heartBeatInterval = millis;
    return this;
  }

  public Client connect(String host, int port) throws java.io.IOException {
    return open(new Socket(host, port), null, null);
  }

  /** Talks over an open socket; the serving side publishes its global under a name here. */
  Client open(Socket socket, String globalName, Object global) throws java.io.IOException {
    if (globalName != null) exported.put(globalName, global);
    this.socket = socket;
    out = new ObjectOutputStream(socket.getOutputStream());
    out.flush();
    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
    Thread reader = new Thread(() -> read(in), "lipermi-reader");
    reader.setDaemon(true);
    reader.start();
    if (heartBeatInterval > 0) {
      Thread beat = new Thread(() -> {
        try {
          while (!socket.isClosed()) {
            send(new Object[] { "beat" });
            Thread.sleep(heartBeatInterval);
          }
        } catch (Exception ex) {
        }
      }, "lipermi-heartbeat");
      beat.setDaemon(true);
      beat.start();
    }
    return this;
  }

  /** The object the peer published under this name, as a proxy of its interfaces. */
  public Object getGlobal(String name) {
    return invoke(name, "getInterfaces", new Class<?>[0], new Object[0]) instanceof String[] names
        ? proxy(name, names) : null;
  }

  private Object proxy(String objectId, String[] interfaceNames) {
    try {
      Class<?>[] types = new Class<?>[interfaceNames.length];
      for (int i = 0; i < types.length; i++) types[i] = Class.forName(interfaceNames[i]);
      return Proxy.newProxyInstance(getClass().getClassLoader(), types, (p, m, args) -> {
        if (m.getDeclaringClass() == Object.class) {
          switch (m.getName()) {
          case "equals": return p == args[0];
          case "hashCode": return objectId.hashCode();
          default: return "remote:" + objectId;
          }
        }
        return invoke(objectId, m.getName(), m.getParameterTypes(), args == null ? new Object[0] : args);
      });
    } catch (ClassNotFoundException ex) {
      throw new LipeRMIException("unknown remote interface", ex);
    }
  }

  private Object invoke(String objectId, String method, Class<?>[] types, Object[] args) {
    long id = ids.incrementAndGet();
    CompletableFuture<Object[]> reply = new CompletableFuture<>();
    pending.put(id, reply);
    String[] typeNames = new String[types.length];
    for (int i = 0; i < types.length; i++) typeNames[i] = types[i].getName();
    Object[] wire = new Object[args.length];
    for (int i = 0; i < args.length; i++) wire[i] = toWire(args[i]);
    try {
      send(new Object[] { "call", id, objectId, method, typeNames, wire });
      Object[] r = reply.get();
      if (r[2] instanceof Throwable t) {
        if (t instanceof RuntimeException re) throw re;
        throw new UndeclaredThrowableException(t);
      }
      return fromWire(r[1]);
    } catch (java.io.IOException | ExecutionException ex) {
      throw new LipeRMIException.IOException("connection lost", ex);
    } catch (InterruptedException ex) {
      throw new LipeRMIException("interrupted", ex);
    } finally {
      pending.remove(id);
    }
  }

  private Object toWire(Object value) {
    if (!(value instanceof IRemote)) return value;
    String objectId = "ref" + ids.incrementAndGet();
    exported.put(objectId, value);
    return new String[][] { { "remote-ref", objectId }, interfaceNames(value) };
  }

  private static String[] interfaceNames(Object value) {
    List<String> names = new ArrayList<>();
    for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass())
      for (Class<?> i : c.getInterfaces()) names.add(i.getName());
    return names.toArray(new String[0]);
  }

  private Object fromWire(Object value) {
    if (value instanceof String[][] ref && ref.length == 2 && ref[0].length == 2 && "remote-ref".equals(ref[0][0]))
      return proxy(ref[0][1], ref[1]);
    return value;
  }

  private synchronized void send(Object[] message) throws java.io.IOException {
    out.writeObject(message);
    out.reset();
    out.flush();
  }

  private void read(ObjectInputStream in) {
    try {
      while (true) {
        Object[] m = (Object[]) in.readObject();
        if ("reply".equals(m[0])) {
          CompletableFuture<Object[]> f = pending.get((Long) m[1]);
          if (f != null) f.complete(new Object[] { m[1], m[2], m[3] });
        } else if ("call".equals(m[0])) {
          new Thread(() -> serve(m), "lipermi-call").start();
        }
      }
    } catch (Exception ex) {
      if (!socket.isClosed()) System.err.println("lipermi: connection lost: " + ex);
      LipeRMIException error = new LipeRMIException.IOException("connection lost", ex);
      for (CompletableFuture<Object[]> f : pending.values()) f.completeExceptionally(error);
      if (lost != null) lost.run();
    }
  }

  /** A call of the peer on one of the objects this side handed over by reference. */
  private void serve(Object[] m) {
    Object result = null;
    Throwable error = null;
    try {
      Object target = exported.get((String) m[2]);
      String[] typeNames = (String[]) m[4];
      Object[] args = (Object[]) m[5];
      Class<?>[] types = new Class<?>[typeNames.length];
      for (int i = 0; i < types.length; i++) {
        types[i] = primitive(typeNames[i]);
        args[i] = fromWire(args[i]);
      }
      if ("getInterfaces".equals(m[3])) {
        result = target == null ? null : interfaceNames(target);
      } else {
        Method method = target.getClass().getMethod((String) m[3], types);
        method.setAccessible(true);
        result = toWire(method.invoke(target, args));
      }
    } catch (InvocationTargetException ex) {
      error = ex.getCause();
    } catch (Exception ex) {
      error = ex;
    }
    try {
      send(new Object[] { "reply", m[1], result, error });
    } catch (java.io.IOException ex) {
    }
  }

  private static Class<?> primitive(String name) throws ClassNotFoundException {
    switch (name) {
    case "int": return int.class;
    case "long": return long.class;
    case "boolean": return boolean.class;
    case "double": return double.class;
    default: return Class.forName(name);
    }
  }
}
