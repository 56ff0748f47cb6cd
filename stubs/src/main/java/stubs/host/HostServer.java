/*
 * Stand-in for the host program (it can't be had here): a small HTTP server on localhost that loads the
 * plug-in from its descriptor, starts it and routes requests to its servlets and sign-in providers.
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpSession;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.ecss.webapp.auth.ApplicationUser;
import ro.dalvetec.exml.plugin.PluginContext;
import ro.dalvetec.exml.plugin.WorkspaceAccessPluginExtension;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The host stand-in.
 */
public class HostServer {

  /**
   * The cookie that carries the session id.
   */
  private static final String SESSION_COOKIE = "HOSTSESSION";

  /**
   * The workspace handed to the plug-in.
   */
  private final HostWorkspace workspace;

  /**
   * The plug-in's servlets, by path.
   */
  private final Map<String, ServletPluginExtension> servlets = new HashMap<>();

  /**
   * The HTTP server.
   */
  private final HttpServer server;

  /**
   * Loads and starts the plug-in, then serves it on localhost.
   *
   * @param options The host's options.
   * @param port The port, 0 for any free one.
   * @throws Exception When the plug-in can't be loaded or started.
   */
  public HostServer(Properties options, int port) throws Exception {
    workspace = new HostWorkspace(options);
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    List<Object> extensions = loadExtensions();
    for (Object extension : extensions) {
      if (extension instanceof WorkspaceAccessPluginExtension) {
        ((WorkspaceAccessPluginExtension) extension).applicationStarted(workspace);
      }
    }
    for (Object extension : extensions) {
      if (extension instanceof ServletPluginExtension) {
        ServletPluginExtension servlet = (ServletPluginExtension) extension;
        servlet.init();
        servlets.put(servlet.getPath(), servlet);
      }
    }
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> send(exchange, 404, "Not found"));
    server.createContext("/plugins-dispatcher/", this::dispatch);
    server.createContext("/app/login", this::login);
    server.createContext("/app/authenticate.html", this::authenticated);
    server.start();
  }

  /**
   * Creates the extensions the descriptor lists, and fills their {@link PluginContext} fields with one
   * instance per field type.
   *
   * @return The extensions.
   * @throws Exception When an extension can't be created.
   */
  private static List<Object> loadExtensions() throws Exception {
    Map<Class<?>, Object> services = new HashMap<>();
    List<Object> extensions = new ArrayList<>();
    try (InputStream in = HostServer.class.getResourceAsStream("/plugin.xml")) {
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("extension");
      for (int i = 0; i < nodes.getLength(); i++) {
        Object extension = Class.forName(((Element) nodes.item(i)).getAttribute("class"))
            .getDeclaredConstructor().newInstance();
        for (Class<?> type = extension.getClass(); type != null; type = type.getSuperclass()) {
          for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(PluginContext.class)) {
              Object service = services.get(field.getType());
              if (service == null) {
                service = field.getType().getDeclaredConstructor().newInstance();
                services.put(field.getType(), service);
              }
              field.setAccessible(true);
              field.set(extension, service);
            }
          }
        }
        extensions.add(extension);
      }
    }
    return extensions;
  }

  /**
   * Routes /plugins-dispatcher/&lt;path&gt;/&lt;rest&gt; to the servlet of that path.
   *
   * @param exchange The exchange.
   * @throws IOException I/O error.
   */
  private void dispatch(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/plugins-dispatcher/".length());
    int slash = path.indexOf('/');
    ServletPluginExtension servlet = servlets.get(slash == -1 ? path : path.substring(0, slash));
    if (servlet == null) {
      send(exchange, 404, "Not found");
      return;
    }
    String sessionId = sessionId(exchange);
    Map<String, String> params = params(exchange);
    String pathInfo = slash == -1 ? "/" : path.substring(slash);
    int[] status = {200};
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(body, true, StandardCharsets.UTF_8);
    HttpServletRequest req = new HttpServletRequest() {
      @Override
      public String getMethod() {
        return exchange.getRequestMethod();
      }

      @Override
      public String getParameter(String name) {
        return params.get(name);
      }

      @Override
      public String getPathInfo() {
        return pathInfo;
      }

      @Override
      public HttpSession getSession() {
        return () -> sessionId;
      }

      @Override
      public InputStream getInputStream() {
        return exchange.getRequestBody();
      }
    };
    HttpServletResponse resp = new HttpServletResponse() {
      @Override
      public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
      }

      @Override
      public void setStatus(int code) {
        status[0] = code;
      }

      @Override
      public void sendRedirect(String location) {
        exchange.getResponseHeaders().set("Location", location);
        status[0] = 302;
      }

      @Override
      public PrintWriter getWriter() {
        return writer;
      }
    };
    try {
      servlet.service(req, resp);
    } catch (Exception e) {
      status[0] = 500;
    }
    writer.flush();
    send(exchange, status[0], body.toString(StandardCharsets.UTF_8));
  }

  /**
   * /app/login lists the sign-in providers; with ?provider=&lt;name&gt; it redirects to that provider.
   *
   * @param exchange The exchange.
   * @throws IOException I/O error.
   */
  private void login(HttpExchange exchange) throws IOException {
    String sessionId = sessionId(exchange);
    String name = params(exchange).get("provider");
    StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><body><h1>Sign in</h1>\n");
    for (ApplicationAuthenticationProvider provider
        : workspace.getApplicationAuthenticationManager().getApplicationAuthenticationProviders()) {
      if (provider.getName().equals(name)) {
        exchange.getResponseHeaders().set("Location", provider.prepareAuthenticationRedirect(sessionId).toString());
        send(exchange, 302, "");
        return;
      }
      page.append("<p><a href=\"login?provider=").append(URLUtil.encodeURIComponent(provider.getName()))
          .append("\">").append(provider.getName()).append("</a></p>\n");
    }
    send(exchange, name == null ? 200 : 404, page.append("</body></html>\n").toString());
  }

  /**
   * /app/authenticate.html shows the user signed in for the session.
   *
   * @param exchange The exchange.
   * @throws IOException I/O error.
   */
  private void authenticated(HttpExchange exchange) throws IOException {
    ApplicationUser user = workspace.getApplicationAuthenticationManager().getApplicationUserStore()
        .getApplicationUser(sessionId(exchange));
    send(exchange, 200, "<!DOCTYPE html>\n<html><body>" + (user == null ? "No user is signed in."
        : "Signed in: " + user.getName() + " &lt;" + user.getEmail() + "&gt; (id " + user.getId() + ")")
        + "</body></html>\n");
  }

  /**
   * @param exchange The exchange.
   * @return The session id from the cookie; a new session sets the cookie.
   */
  private static String sessionId(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies != null) {
      for (String cookie : cookies.split(";")) {
        String[] nameValue = cookie.trim().split("=", 2);
        if (nameValue[0].equals(SESSION_COOKIE) && nameValue.length == 2) {
          return nameValue[1];
        }
      }
    }
    String sessionId = UUID.randomUUID().toString();
    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
    return sessionId;
  }

  /**
   * @param exchange The exchange.
   * @return The query parameters.
   */
  private static Map<String, String> params(HttpExchange exchange) {
    Map<String, String> params = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (String param : query.split("&")) {
        String[] nameValue = param.split("=", 2);
        params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  /**
   * @param exchange The exchange.
   * @param status The HTTP status.
   * @param body The body, HTML.
   * @throws IOException I/O error.
   */
  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    }
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * @return The port the host listens on.
   */
  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * @return The workspace handed to the plug-in, with the editing-session listeners it added.
   */
  public HostWorkspace getWorkspace() {
    return workspace;
  }

  /**
   * Stops serving.
   */
  public void stop() {
    server.stop(0);
  }

  /**
   * Starts the host stand-in.
   *
   * @param args The host's options file; its "host.port" is the port (8080 by default).
   * @throws Exception When the plug-in can't be loaded or started.
   */
  public static void main(String[] args) throws Exception {
    Properties options = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      options.load(reader);
    }
    HostServer host = new HostServer(options, Integer.parseInt(options.getProperty("host.port", "8080")));
    System.out.println("Host stand-in: open http://localhost:" + host.getPort() + "/app/login");
  }
}
