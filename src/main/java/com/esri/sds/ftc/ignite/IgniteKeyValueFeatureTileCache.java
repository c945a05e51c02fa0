/*
 * Caches feature-service responses in an Ignite key-value cache reached through a fixed set of
 * thin clients started up front. Every tile is spread over four cache entries sharing one key
 * prefix, which put writes and get reads back to choose between a not-modified reply, a full
 * response or null. Both methods take a client from getClient, which rotates through the list
 * under a lock, and both open the same named cache with getOrCreateCache, so whichever runs first
 * creates it. close closes every client in the list.
 */
package com.esri.sds.ftc.ignite;

import com.esri.sds.ftc.FeatureTileCache;
import com.esri.sds.ftc.SDSResponse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.ignite.Ignition;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.ClientConnectionException;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;

/**
 *
 * Ignite Key-Value Feature Tile Cache
 */
public class IgniteKeyValueFeatureTileCache implements FeatureTileCache
{
  private static Logger theLogger = Logger.getLogger(IgniteKeyValueFeatureTileCache.class.getName());

  /**
   * The client list is filled once in the constructor and not changed afterwards; clientIndex is
   * the next slot to hand out and is read and advanced only inside the synchronized getClient.
   */
  private final int MAX_CLIENT_NUMBER;
  private ArrayList<IgniteClient> availableClients = null;
  private int clientIndex = 0;
  
  /**
   * Each tile is stored as four entries keyed by tid, service, layer and tile key plus one of these
   * suffixes, e.g. tid "t1", service "Parcels", layer 3 and key 42 give "t1_Parcels_3_42FSRESPONSE",
   * "t1_Parcels_3_42ETAG", "t1_Parcels_3_42TIMESTAMP", "t1_Parcels_3_42FORMAT".
   */
  private static String FSRESPONSE = "FSRESPONSE";
  private static String ETAG = "ETAG";
  private static String TIMESTAMP = "TIMESTAMP";
  private static String FORMAT = "FORMAT";

  /**
   * Initialize the feature tile cache
   */
  public IgniteKeyValueFeatureTileCache(String[] hostNameAndPortNumbers, String userName, String password, int maxClientNumber) 
  {
    // Every client shares this configuration; maxClientNumber 3 opens three separate connections
    // before the constructor returns, while 0 leaves the list empty and makes every later
    // getClient call throw IndexOutOfBoundsException.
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
  
  @Override
  public void enableLayerCache(String tid, String featureServiceName, int layerId, Integer expiration) throws Exception
  {
    // do nothing
  }

  @Override
  public void put(String tid, String featureServiceName, int layerId, int key, byte[] fsResponse, String eTag, String format) throws Exception
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("FEATURE_TILE_CACHE");
    ccc.setDataRegionName("storageWithPersistence");
    // String concatenation writes a null tid as the text null, so tid null, service Parcels, layer
    // 3 and key 42 give the prefix null_Parcels_3_42; unlike the SQL cache, the service name keeps
    // its case.
    String tileKey = tid + "_" + featureServiceName + "_" + layerId + "_" + key;
    
    // Only connection failures are caught; they are logged and the tile is simply not cached, so
    // put returns normally.
    try
    {
      ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc).withKeepBinary();
      cache.put(tileKey+FSRESPONSE, fsResponse);
      cache.put(tileKey+ETAG, eTag);
      cache.put(tileKey+TIMESTAMP, new Timestamp(System.currentTimeMillis()));
      // Any format equal to JSON ignoring case is stored as J and everything else as P; a null
      // format throws NullPointerException, which the catch below does not handle.
      cache.put(tileKey+FORMAT, format.equalsIgnoreCase("JSON") ? "J" : "P");
    }
    catch (ClientConnectionException ex){ theLogger.severe(ex.getMessage()); }
  }

  /**
   * Returns null when no timestamp is stored, when lastModified is later than the stored time,
   * when the response bytes are absent, or on a connection failure; equal times count as fresh,
   * e.g. stored 1500 with lastModified 1500 still proceeds.
   */
  @Override
  public SDSResponse get(String tid, String featureServiceName, int layerId, int key, long lastModified, String eTag, boolean cacheHint) throws Exception
  {
    IgniteClient igniteClient = getClient();
    ClientCacheConfiguration ccc = new ClientCacheConfiguration();
    ccc.setName("FEATURE_TILE_CACHE");
    ccc.setDataRegionName("storageWithPersistence");
    String tileKey = tid + "_" + featureServiceName + "_" + layerId + "_" + key;
    
    SDSResponse result = null;
    
    try
    {
      ClientCache<String, Object> cache = igniteClient.getOrCreateCache(ccc).withKeepBinary();
      Timestamp timestamp = (Timestamp) cache.get(tileKey+TIMESTAMP);
      if ((timestamp != null) && (lastModified <= timestamp.getTime()))
      {
        String storedETag = (String) cache.get(tileKey+ETAG);
        // A matching eTag yields a not-modified reply carrying only the eTag, without fetching the
        // response bytes.
        if ((storedETag != null) && storedETag.equals(eTag))
        {
          result = new SDSResponse();
          result.setModified(false);
          result.setEtag(storedETag);
        }
        else
        {
          byte[] fsResponse = (byte[]) cache.get(tileKey+FSRESPONSE);
          if (fsResponse != null)
          {
            result = new SDSResponse();
            result.setModified(true);
            result.setLastModifiedTime(String.valueOf(timestamp.getTime()));
            result.setResponseBytes(fsResponse);
            result.setContentLength(fsResponse.length);
            result.setEtag(storedETag);
            String format = (String) cache.get(tileKey+FORMAT);
            // A missing format entry leaves compression and content type unset; J maps to JSON and
            // any other stored value to protobuf.
            if (format != null)
            {
              result.setCompressed(true);
              result.setContentType(format.equalsIgnoreCase("J") ? "application/json;charset=UTF-8" : "application/x-protobuf");
            }
          }
        }
      }
    }
    catch (ClientConnectionException ex){ theLogger.severe(ex.getMessage()); }
    
    return result;
  }

  @Override
  public void disableLayerCache(String tid, String featureServiceName, int layerId) throws Exception
  {
    
  }

  @Override
  public void close()
  {
    for (IgniteClient igniteClient : availableClients)
      igniteClient.close();
  }
  
  // round-robin over the started clients
  private synchronized IgniteClient getClient()
  {
    // With three clients successive calls return indexes 0, 1, 2, 0, 1 and so on; synchronized
    // keeps two threads from reading and advancing clientIndex at once.
    if (clientIndex >= availableClients.size())
      clientIndex = 0;
    return availableClients.get(clientIndex++);
  }
}
