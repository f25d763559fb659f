package org.ralsarix.util;

import java.util.HashMap;

/**
 * Variante von {@link MultitonManager},
 * welche {@link HashMap} verwendet.
 * Dafür aber ist {@link #getInstance} sychronized.
 *
 * @param <S>
 *            Key
 * @param <T>
 *            Instanz-Klasse
 */
public abstract class SynchronizedMultitonManager<S, T> extends MultitonManager<S, T> {
  private HashMap<S, T> instances;
  /**
   * These fields shadow the parent's. createNullInstance therefore runs twice, and this copy is
   * the one compared here.
   */
  private T nullInstance = createNullInstance();

  /**
   * T zum Key holen
   * 
   * @param key
   *            Schlüssel
   * @return
   *         zugehöriges T
   */
  public synchronized T getInstance(S key) {
    T instance = null;
    if (instances == null)
      instances = new HashMap<>();
    else
      instance = instances.get(key);

    if (instance == null) {
      instance = createInstance(key);
      if (instance == null)
        instance = nullInstance;
      if (instance != null)
        instances.put(key, instance);
    }

    return instance == nullInstance ? null : instance;
  }
}
