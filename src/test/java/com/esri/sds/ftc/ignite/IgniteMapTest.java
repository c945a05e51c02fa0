/*
 * Walks one IgniteMap through its Map-style calls in order, with each assertion checking the state
 * the earlier calls left. The map goes from empty to three entries and back to empty.
 */
package com.esri.sds.ftc.ignite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IgniteMapTest extends IgniteServerTest
{
  @Test
  public void eachCallIsSeenThroughTheNext()
  {
    IgniteMap map = new IgniteMap(ADDRESSES, null, null, 2);
    assertTrue(map.isEmpty());

    map.put("Parcels", "{\"layers\":[]}");
    assertEquals("{\"layers\":[]}", map.get("Parcels"));
    assertTrue(map.containsKey("Parcels"));
    assertFalse(map.containsKey("Roads"));
    assertEquals(1, map.size());
    assertFalse(map.isEmpty());

    Map<String, Object> more = new HashMap<String, Object>();
    more.put("Roads", "r");
    more.put("Rivers", "v");
    map.putAll(more);
    // putAll adds two keys that differ from the one put, so the size is 1 + 2 = 3.
    assertEquals(3, map.size());
    assertEquals("v", map.get("Rivers"));

    map.remove("Roads");
    assertFalse(map.containsKey("Roads"));
    assertEquals(2, map.size());

    map.clear();
    assertTrue(map.isEmpty());
    // After clear, get of a former key gives null and does not throw.
    assertNull(map.get("Parcels"));
  }
}
