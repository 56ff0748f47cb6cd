/*
 * Stand-in for the host's workspace (the host can't be had here): sessions in memory, options from a
 * properties file, encryption with a key made at start, and the messages the plug-in ships.
 */
package stubs.host;

import com.valtevik.examples.common.Cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappEditingSessionLifecycleListener;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.UtilAccess;
import ro.dalvetec.exml.workspace.api.WSOptionsStorage;

/**
 * The workspace that the host stand-in, and the tests, hand to the plug-in.
 */
public class HostWorkspace implements InternalWebappPluginWorkspace, SessionStore, UtilAccess, WSOptionsStorage,
    PluginResourceBundle {

  /**
   * Values by session id, then key.
   */
  private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

  /**
   * The host's options.
   */
  private final Properties options;

  /**
   * The plug-in's messages.
   */
  private final Properties messages = new Properties();

  /**
   * Encrypts with a key made when this workspace is made.
   */
  private final Cipher cipher = new Cipher();

  /**
   * The sign-in manager.
   */
  private final ApplicationAuthenticationManager authenticationManager = new ApplicationAuthenticationManager();

  /**
   * The editing-session listeners the plug-in added.
   */
  private final List<WebappEditingSessionLifecycleListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * @param options The host's options.
   */
  public HostWorkspace(Properties options) {
    this.options = options;
    try (InputStream in = HostWorkspace.class.getResourceAsStream("/messages.properties")) {
      messages.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public UtilAccess getUtilAccess() {
    return this;
  }

  @Override
  public WSOptionsStorage getOptionsStorage() {
    return this;
  }

  @Override
  public SessionStore getSessionStore() {
    return this;
  }

  @Override
  public PluginResourceBundle getResourceBundle() {
    return this;
  }

  @Override
  public ApplicationAuthenticationManager getApplicationAuthenticationManager() {
    return authenticationManager;
  }

  @Override
  public void addEditingSessionLifecycleListener(WebappEditingSessionLifecycleListener listener) {
    listeners.add(listener);
  }

  /**
   * @return The editing-session listeners the plug-in added.
   */
  public List<WebappEditingSessionLifecycleListener> getEditingSessionLifecycleListeners() {
    return listeners;
  }

  @Override
  public String getOption(String key, String defaultValue) {
    return options.getProperty(key, defaultValue);
  }

  @Override
  public String getMessage(String key) {
    return messages.getProperty(key, key);
  }

  @Override
  public String encrypt(String toEncrypt) {
    return cipher.encrypt(toEncrypt);
  }

  @Override
  public String decrypt(String toDecrypt) {
    return cipher.decrypt(toDecrypt);
  }

  @Override
  public Object get(String sessionId, String key) {
    return sessions.getOrDefault(sessionId, Map.of()).get(key);
  }

  @Override
  public void put(String sessionId, String key, Object value) {
    sessions.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(key, value);
  }

  @Override
  public void putWithoutSessionCookieRefresh(String sessionId, String key, Object value) {
    put(sessionId, key, value);
  }

  @Override
  public void remove(String sessionId, String key) {
    Map<String, Object> values = sessions.get(sessionId);
    if (values != null) {
      values.remove(key);
    }
  }

  @Override
  public void invalidateAll() {
    sessions.clear();
  }
}
