package com.esri.sds.ftc.ignite;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts one server node from config/ignite-server.xml before each test class and stops it after.
 */
public abstract class IgniteServerTest
{
  protected static final String[] ADDRESSES = {"127.0.0.1:10800"};

  /**
   * This field is static, so every test in a subclass shares one node.
   */
  private static Ignite server;

  @BeforeClass
  public static void startServer()
  {
    // Subclass tests connect to this node through ADDRESSES.
    server = Ignition.start("config/ignite-server.xml");
  }

  @AfterClass
  public static void stopServer()
  {
    server.close();
  }
}
