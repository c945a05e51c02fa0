/*
 * Presents the single Ignite cache SERVICE_DEFINITION_CACHE as a java.util.Map with String keys.
 * The constructor opens maxClientNumber thin clients, and each map call picks one at random
 * through getClient, opens or creates the cache and forwards the operation, so no entries are held
 * locally between calls. Lookup, insert, removal, size and clear reach the cache, while
 * containsValue, keySet, values and entrySet throw UnsupportedOperationException.
 */
package com.esri.sds.ftc.ignite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.ignite.Ignition;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;

/**
 * Ignite map
 */
public class IgniteMap implements Map<String, Object>
{
  /**
   * Filled once in the constructor; getClient only reads it.
   */
  private final int MAX_CLIENT_NUMBER;
  private ArrayList<IgniteClient> availableClients = null;
  
  public IgniteMap(String[] hostNameAndPortNumbers, String userName, String password, int maxClientNumber) 
  {
    // All clients share one configuration and connect before the constructor returns;
    // maxClientNumber 0 leaves the list empty, so getClient throws IllegalArgumentException from
    // Random.nextInt(0).
    ClientConfiguration cfg = new ClientConfiguration().setAddresses(hostNameAndPortNumbers);
    cfg.setUserName(userName);
    cfg.setUserPassword(password);
    MAX_CLIENT_NUMBER = maxClientNumber;
    availableClients = new ArrayList<IgniteClient>();
    for (int i=0; i < MAX_CLIENT_NUMBER; i++)
    {
      availableClients.add(Ignition.startClient(cfg));
    }
  }

  /**
   * Each call asks the cluster, so the count includes entries written through any client using the
   * same cache name.
   */
  @Override
  public int size() 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    return cache.size();
  }

  @Override
  public boolean isEmpty() 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    return cache.size() == 0;
  }

  @Override
  public boolean containsKey(Object key) 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    // The cast makes a non-String key throw ClassCastException instead of returning false.
    return cache.containsKey((String)key);
  }

  @Override
  public boolean containsValue(Object value) 
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object get(Object key) 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    return cache.get((String) key);
  }

  @Override
  public Object put(String key, Object value) 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    // getAndPut returns the previous value, or null when the key was new, matching the Map.put
    // contract.
    if (cache != null)
      return cache.getAndPut(key, value);
    return null;
  }

  @Override
  public Object remove(Object key) 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    // Returns the removed value, or null when the key was absent, as Map.remove does.
    return cache.getAndRemove((String) key);
  }

  @Override
  public void putAll(Map<? extends String, ? extends Object> m) 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    if (cache != null)
    {
      // Each entry is a separate put, so a failure partway leaves the earlier entries already
      // written.
      for (Entry<? extends String, ? extends Object> entry : m.entrySet()) 
      {
        cache.put(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public void clear() 
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("SERVICE_DEFINITION_CACHE");
    ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc);
    // Empties the shared cache for every user of it, not only for this map instance.
    cache.clear();   
  }

  @Override
  public Set<String> keySet() 
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<Object> values() 
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Entry<String, Object>> entrySet() 
  {
    throw new UnsupportedOperationException();
  }
  
  private Random random = new Random();
  // picks one of the started clients at random
  private IgniteClient getClient()
  {
    // Spreads calls over the clients without shared index state; with four clients nextInt(4)
    // yields 0 to 3.
    return availableClients.get(random.nextInt(availableClients.size()));
  }  
}
