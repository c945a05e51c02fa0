/*
 * Exercises the key-value cache through ADDRESSES. The tests cover conditional get by eTag and by
 * lastModified, the content type chosen by format, and keys that repeat across layers and
 * services.
 */
package com.esri.sds.ftc.ignite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.sds.ftc.SDSResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IgniteKeyValueFeatureTileCacheTest extends IgniteServerTest
{
  @Test
  public void putThenGetGivesTheTileAndTheStoredEtagGivesNotModified() throws Exception
  {
    IgniteKeyValueFeatureTileCache cache = new IgniteKeyValueFeatureTileCache(ADDRESSES, null, null, 2);
    byte[] tile = "{\"features\":[]}".getBytes(StandardCharsets.UTF_8);
    cache.put(null, "Parcels", 3, 42, tile, "etag1", "json");

    // etag0 differs from the stored etag1, so a full, modified response is expected.
    SDSResponse response = cache.get(null, "Parcels", 3, 42, 0, "etag0", false);
    assertArrayEquals(tile, response.getResponseBytes());
    assertEquals(tile.length, response.getContentLength());
    assertEquals("etag1", response.getEtag());
    assertEquals("application/json;charset=UTF-8", response.getContentType());
    assertTrue(response.isCompressed());
    assertTrue(response.isModified());

    // A matching eTag gives a response object, not null, with modified false and no body. Callers
    // must check isModified before they read the bytes.
    SDSResponse notModified = cache.get(null, "Parcels", 3, 42, 0, "etag1", false);
    assertFalse(notModified.isModified());
    assertNull(notModified.getResponseBytes());
  }

  @Test
  public void pbfGivesProtobufAndAnOlderOrMissingTileGivesNull() throws Exception
  {
    IgniteKeyValueFeatureTileCache cache = new IgniteKeyValueFeatureTileCache(ADDRESSES, null, null, 2);
    cache.put(null, "Roads", 1, 7, new byte[] {1, 2}, "e", "pbf");
    SDSResponse response = cache.get(null, "Roads", 1, 7, 0, null, false);
    // The format "pbf" maps to the protobuf content type, just as "json" maps to JSON.
    assertEquals("application/x-protobuf", response.getContentType());

    long stored = Long.parseLong(response.getLastModifiedTime());
    // stored + 1 is strictly later than the tile, so null is expected. The SQL test instead checks
    // the equal-time edge.
    assertNull(cache.get(null, "Roads", 1, 7, stored + 1, null, false));
    assertNull(cache.get(null, "Roads", 1, 8, 0, null, false));
  }

  @Test
  public void anotherLayerOrServiceWithTheSameKeyKeepsItsOwnTile() throws Exception
  {
    IgniteKeyValueFeatureTileCache cache = new IgniteKeyValueFeatureTileCache(ADDRESSES, null, null, 1);
    cache.put(null, "Rivers", 1, 9, new byte[] {1}, "e1", "pbf");
    cache.put(null, "Rivers", 2, 9, new byte[] {2}, "e2", "pbf");
    cache.put(null, "Lakes", 1, 9, new byte[] {3}, "e3", "pbf");
    // All three puts share key 9. Rivers layer 1 still gives {1} after the Lakes layer 1 put,
    // which shows the service name is part of the key, and layer 2 giving {2} shows the layer id
    // is too.
    assertArrayEquals(new byte[] {1}, cache.get(null, "Rivers", 1, 9, 0, null, false).getResponseBytes());
    assertArrayEquals(new byte[] {2}, cache.get(null, "Rivers", 2, 9, 0, null, false).getResponseBytes());
  }
}
