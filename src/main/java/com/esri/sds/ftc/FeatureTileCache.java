package com.esri.sds.ftc;

/**
 * A cache of feature service responses, one tile per key within a layer
 */
public interface FeatureTileCache
{
  /**
   * The expiration is an Integer, so callers may pass null instead of a number.
   */
  void enableLayerCache(String tid, String featureServiceName, int layerId, Integer expiration) throws Exception;

  void put(String tid, String featureServiceName, int layerId, int key, byte[] fsResponse, String eTag, String format) throws Exception;

  /**
   * Gives the cached tile, or null where there is none to give.
   */
  SDSResponse get(String tid, String featureServiceName, int layerId, int key, long lastModified, String eTag, boolean cacheHint) throws Exception;

  void disableLayerCache(String tid, String featureServiceName, int layerId) throws Exception;

  void close();
}
