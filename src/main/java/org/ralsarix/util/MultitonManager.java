package org.ralsarix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Klasse wo garantiert maximal eine Instanz pro Key existiert.
 * Thread-safe.
 *
 * @param <S>
 *            Key
 * @param <T>
 *            Instanz-Klasse
 */
public abstract class MultitonManager<S, T> {
  private ConcurrentHashMap<S, T> instances = new ConcurrentHashMap<>();
  private T nullInstance;

  public MultitonManager() {
    // Runs inside the constructor, before subclass fields are initialised.
    nullInstance = createNullInstance();
  }

  /**
   * T zum Key holen
   * 
   * @param key
   *            Schlüssel
   * @return
   *         zugehöriges T
   */
  public T getInstance(S key) {
    T instance = null;
    if (instances == null)
      instances = new ConcurrentHashMap<>();
    else
      instance = instances.get(key);

    if (instance == null) {
      instance = createInstance(key);
      if (instance == null)
        instance = nullInstance;
      if (instance != null) {
        // If two threads create an instance for the same key at once, both return the one stored
        // first. The other instance is discarded.
        instances.putIfAbsent(key, instance);
        instance = instances.get(key);
      }
    }

    return instance == nullInstance ? null : instance;
  }

  protected abstract T createInstance(S key);

  /**
   * T oder null, wenn es für Nicht-Existenz gesetzt werden soll
   */
  protected T createNullInstance() {
    return null;
  }
}
