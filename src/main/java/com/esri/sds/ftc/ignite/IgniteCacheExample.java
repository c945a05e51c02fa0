/*
 * Command-line host that picks one of three Ignite-backed stores by the first argument, dispatches
 * on the third argument to a single call, and prints what that call returns. run builds the store;
 * tile and map read the remaining positional arguments. args[1] is a config file path for sql and
 * a comma-separated address list otherwise. The process ends through System.exit, with status 0
 * after run returns and 1 after an exception.
 */
package com.esri.sds.ftc.ignite;

import com.esri.sds.ftc.FeatureTileCache;
import com.esri.sds.ftc.SDSResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Example host: creates the cache or map named by the first argument, makes the one call the
 * other arguments ask for and prints what it gives, e.g.
 *   sql config/tile-cache.json put t1 Parcels 3 42 tile.json etag1 json
 *   kv 127.0.0.1:10800 get - Parcels 3 42 0 etag1
 *   map 127.0.0.1:10800 put Parcels '{"layers":[]}'
 * A tid of "-" stands for none.
 */
public class IgniteCacheExample
{
  public static void main(String[] args)
  {
    // IgniteMap has no close() and its thin clients keep non-daemon threads, so the JVM is ended
    // here, after a failure too.
    try
    {
      run(args);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }

  private static void run(String[] args) throws Exception
  {
    // A missing argument throws ArrayIndexOutOfBoundsException, which main prints before it exits
    // with status 1.
    if (args[0].equals("map"))
    {
      map(new IgniteMap(args[1].split(","), null, null, 2), args);
    }
    else
    {
      FeatureTileCache cache;
      // For sql, the whole file is read as UTF-8 and parsed as one JSON object of settings.
      if (args[0].equals("sql"))
        cache = new IgniteFeatureTileCache(new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
      else if (args[0].equals("kv"))
        cache = new IgniteKeyValueFeatureTileCache(args[1].split(","), null, null, 2);
      else
        throw new IllegalArgumentException("first argument must be sql, kv or map: " + args[0]);
      tile(cache, args);
      // Skipped when tile throws, because the exit in main ends the process then.
      cache.close();
    }
  }

  private static void tile(FeatureTileCache cache, String[] args) throws Exception
  {
    // A tid of "-" becomes null. Every tile call needs args[3] to args[5], disable included.
    String tid = args[3].equals("-") ? null : args[3];
    String featureServiceName = args[4];
    int layerId = Integer.parseInt(args[5]);
    switch (args[2])
    {
      case "put":
        // args[6] is the int key and args[7] a file whose bytes become the stored response. For
        // example, put t1 Parcels 3 42 tile.json etag1 json stores tile.json under key 42.
        cache.put(tid, featureServiceName, layerId, Integer.parseInt(args[6]), Files.readAllBytes(Paths.get(args[7])), args[8], args[9]);
        break;
      case "get":
        // args[7] is lastModified and args[8] the eTag, with cacheHint fixed at false. The tests
        // expect null when lastModified is not earlier than the stored time, and a bodiless,
        // not-modified response when the eTag matches.
        SDSResponse response = cache.get(tid, featureServiceName, layerId, Integer.parseInt(args[6]), Long.parseLong(args[7]), args[8], false);
        if (response == null)
        {
          System.out.println("null");
          break;
        }
        System.out.println("etag: " + response.getEtag());
        System.out.println("lastModifiedTime: " + response.getLastModifiedTime());
        System.out.println("contentLength: " + response.getContentLength());
        System.out.println("compressed: " + response.isCompressed());
        System.out.println("contentType: " + response.getContentType());
        System.out.println("modified: " + response.isModified());
        byte[] body = response.getResponseBytes();
        // The body is null on a not-modified answer, so the word null is printed instead of
        // decoded bytes.
        System.out.println(body == null ? "null" : new String(body, StandardCharsets.UTF_8));
        break;
      case "disable":
        cache.disableLayerCache(tid, featureServiceName, layerId);
        break;
      default:
        throw new IllegalArgumentException("call must be put, get or disable: " + args[2]);
    }
  }

  private static void map(IgniteMap map, String[] args)
  {
    switch (args[2])
    {
      // Each case prints IgniteMap's return value, except clear, which prints nothing.
      case "put": System.out.println(map.put(args[3], args[4])); break;
      case "get": System.out.println(map.get(args[3])); break;
      case "containsKey": System.out.println(map.containsKey(args[3])); break;
      case "remove": System.out.println(map.remove(args[3])); break;
      case "size": System.out.println(map.size()); break;
      case "isEmpty": System.out.println(map.isEmpty()); break;
      case "clear": map.clear(); break;
      case "putAll":
        Map<String, Object> entries = new HashMap<String, Object>();
        for (int i = 3; i < args.length; i++)
        {
          // Limit 2 keeps later '=' signs in the value, so a=b=c stores key a with value b=c. An
          // argument with no '=' has no entry[1] and throws.
          String[] entry = args[i].split("=", 2);
          entries.put(entry[0], entry[1]);
        }
        map.putAll(entries);
        break;
      default:
        throw new IllegalArgumentException("unknown map call: " + args[2]);
    }
  }
}
