/*
 * Runs the SQL-backed cache against the server node that the base class starts. It is configured
 * inline with a thin JDBC url on the same port as ADDRESSES. The tests pin down get's time filter,
 * disable, overwrite by key, and keeping tiles apart by tid.
 */
package com.esri.sds.ftc.ignite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.sds.ftc.SDSResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class IgniteFeatureTileCacheTest extends IgniteServerTest
{
  private static IgniteFeatureTileCache newCache() throws Exception
  {
    return new IgniteFeatureTileCache(new JSONObject()
      .put("dataRegion", "storageWithPersistence")
      .put("template", "partitioned")
      .put("driverClassName", "org.apache.ignite.IgniteJdbcThinDriver")
      .put("url", "jdbc:ignite:thin://127.0.0.1:10800"));
  }

  @Test
  public void putThenGetGivesTheTileUntilTheLayerIsDisabled() throws Exception
  {
    IgniteFeatureTileCache cache = newCache();
    byte[] tile = "{\"features\":[]}".getBytes(StandardCharsets.UTF_8);
    cache.put("t1", "Parcels", 3, 42, tile, "etag1", "json");

    SDSResponse response = cache.get("t1", "Parcels", 3, 42, 0, null, false);
    assertArrayEquals(tile, response.getResponseBytes());
    assertEquals(tile.length, response.getContentLength());
    assertEquals("etag1", response.getEtag());
    // The format "json" is expected to come back as this full content type, charset included.
    assertEquals("application/json;charset=UTF-8", response.getContentType());
    assertTrue(response.isCompressed());
    assertTrue(response.isModified());
    // a tile stored no later than the caller's lastModified is not given
    long stored = Long.parseLong(response.getLastModifiedTime());
    assertNull(cache.get("t1", "Parcels", 3, 42, stored, null, false));

    cache.disableLayerCache("t1", "Parcels", 3);
    // lastModified is 0 here, so the null comes from the disable and not from the time filter.
    assertNull(cache.get("t1", "Parcels", 3, 42, 0, null, false));
  }

  @Test
  public void aLaterPutReplacesTheTileAndEachTidHasItsOwnTable() throws Exception
  {
    IgniteFeatureTileCache cache = newCache();
    cache.put(null, "Roads", 1, 7, new byte[] {1}, "a", "pbf");
    cache.put(null, "Roads", 1, 7, new byte[] {2}, "b", "pbf");
    cache.put("t2", "Roads", 1, 7, new byte[] {3}, "c", "pbf");
    // Both puts share a null tid and key 7, so only the second body, {2}, remains. The t2 put with
    // the same key leaves it untouched.
    assertArrayEquals(new byte[] {2}, cache.get(null, "Roads", 1, 7, 0, null, false).getResponseBytes());
    assertArrayEquals(new byte[] {3}, cache.get("t2", "Roads", 1, 7, 0, null, false).getResponseBytes());
    // Key 8 was never put, so this null is a plain miss.
    assertNull(cache.get(null, "Roads", 1, 8, 0, null, false));
  }
}
