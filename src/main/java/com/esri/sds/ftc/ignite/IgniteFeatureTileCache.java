/*
 * Stores and serves cached feature-service responses in Ignite through SQL over a pooled JDBC
 * connection, with one table per tid, service name and layer. The constructor builds the pool from
 * a JSON object via convert and keeps the data region and template for table creation. put creates
 * the table on first use and upserts the row by tile key, get reads the row back only when it is
 * newer than the caller's lastModified, and disableLayerCache drops the table. All three build the
 * table name the same way and pass it through quoteIdentifier, so the same arguments always
 * address the same table.
 */
package com.esri.sds.ftc.ignite;

import com.esri.sds.ftc.FeatureTileCache;
import com.esri.sds.ftc.SDSResponse;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Ignite Feature Tile Cache
 */
public class IgniteFeatureTileCache implements FeatureTileCache
{
  private static Logger theLogger = Logger.getLogger(IgniteFeatureTileCache.class.getName());
  
  // creating a tile cache table in Ignite for each feature service layer
  private static final String FEATURE_TILE_CACHE_PREFIX = "ftc_";

  /**
   * {0} is the quoted table name, {1} the dataRegion and {2} the template from the constructor
   * properties; IF NOT EXISTS lets every put run this statement without failing once the table
   * exists, and the template contains no single quotes, which MessageFormat would treat as
   * escapes.
   */
  private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS {0} (id BIGINT PRIMARY KEY, fs_response BINARY, etag VARCHAR, timestamp TIMESTAMP, tid VARCHAR, feature_service_name VARCHAR, layer_id INTEGER) WITH \"DATA_REGION={1}, TEMPLATE={2}\"";
  /**
   * MERGE replaces any row with the same id, so putting the same tile key twice leaves one row
   * holding the latest response, etag and timestamp.
   */
  private static final String MERGE_TEMPLATE = "MERGE INTO {0} (id, fs_response, etag, timestamp, tid, feature_service_name, layer_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
  /**
   * Filters on the primary key, so at most one row comes back.
   */
  private static final String SELECT_TEMPLATE = "SELECT fs_response, etag, timestamp FROM {0} WHERE id = ?";

  /**
   * Set once in the constructor and shared by every call; each method borrows its own connection
   * from the pool and closes it before returning.
   */
  private String dataRegion = null;
  private String template = null;
  private DataSource datasource = null;

  /**
   * Initialize the feature tile cache
   * @throws Exception
   */
  public IgniteFeatureTileCache(JSONObject properties) throws Exception
  {
    // getString throws JSONException when dataRegion or template is absent, so both are required,
    // while every pool setting read by convert is optional.
    this.dataRegion = properties.getString("dataRegion");
    this.template = properties.getString("template");
    this.datasource = new DataSource(convert(properties));  
  }
  
  /**
   * Has no effect here because put creates the layer table on demand.
   */
  @Override
  public void enableLayerCache(String tid, String featureServiceName, int layerId, Integer expiration) throws Exception
  {
    // do nothing
  }
  
  @Override
  public void put(String tid, String featureServiceName, int layerId, int key, byte[] fsResponse, String eTag, String format) throws Exception
  {
    Connection conn = null;
    // Holds the connection's original auto-commit mode so the finally block can restore it before
    // the connection goes back to the pool.
    boolean autoCommit = true;
        
    // Builds ftc_[tid_]service_layer, e.g. tid t1, service Parcels and layer 3 give
    // ftc_t1_parcels_3, and a null tid gives ftc_parcels_3.
    StringBuffer tableNameBuffer = new StringBuffer();
    tableNameBuffer.append(FEATURE_TILE_CACHE_PREFIX);
    if (tid != null)
    {
      tableNameBuffer.append(tid).append("_");
    }
    tableNameBuffer.append(featureServiceName.toLowerCase());
    tableNameBuffer.append("_").append(layerId);

    // For the example above this yields "FTC_T1_PARCELS_3" including the double quotes.
    String tableName = quoteIdentifier(tableNameBuffer.toString());
    
    Statement stmt = null;
    PreparedStatement pstmt = null;
    try
    {
      conn = datasource.getConnection();
      
      autoCommit = conn.getAutoCommit();
      // With auto-commit off, the two explicit commits below separate table creation from the
      // upsert, and the catch block can roll back a failed merge before rethrowing.
      conn.setAutoCommit(false);
      
      String sql = MessageFormat.format(CREATE_TABLE_TEMPLATE, tableName, dataRegion, template);
      theLogger.finer(sql);
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      conn.commit();
      
      sql = MessageFormat.format(MERGE_TEMPLATE, tableName);
      theLogger.finer(sql);
      pstmt = conn.prepareStatement(sql);
      pstmt.setLong(1, key);
      pstmt.setBytes(2, fsResponse);
      pstmt.setString(3, eTag);
      // The UTC calendar here and the matching one in get make the stored timestamp read back as
      // the same epoch milliseconds whatever the JVM's default time zone is.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      pstmt.setTimestamp(4, timestamp, calendar);
      // A null tid is written as SQL NULL; it also drops the tid segment from the table name built
      // above.
      if (tid == null) pstmt.setNull(5, Types.VARCHAR);
      else pstmt.setString(5, tid);
      pstmt.setString(6, featureServiceName);
      pstmt.setInt(7, layerId);
      pstmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException ex) { if (conn != null) conn.rollback(); throw ex; }
    finally
    {
      // Statements are closed before the connection, and auto-commit is restored before close so
      // the pooled connection is handed out again in its original mode; a SQLException has already
      // been rolled back and rethrown by the catch above.
      if (pstmt != null) pstmt.close();
      if (stmt != null) stmt.close();
      if (conn != null)
      {
        conn.setAutoCommit(autoCommit);
        conn.close();
      }
    }
  }

  /**
   * Returns null when the row is missing, when its timestamp is not strictly later than
   * lastModified, or when any SQLException occurs, which is only logged; e.g. a row stamped 1500
   * is returned for lastModified 1000 but not for 1500, and eTag and cacheHint do not change the
   * result.
   */
  @Override
  public SDSResponse get(String tid, String featureServiceName, int layerId, int key, long lastModified, String eTag, boolean cacheHint) throws Exception
  {
    SDSResponse result = null;

    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try
    {
      // Same naming as put, so a get with equal tid, service and layer reads the table put wrote;
      // if put never ran for that layer the table does not exist, the query fails and the method
      // logs and returns null.
      StringBuffer tableNameBuffer = new StringBuffer();
      tableNameBuffer.append(FEATURE_TILE_CACHE_PREFIX);
      if (tid != null)
      {
        tableNameBuffer.append(tid).append("_");
      }
      tableNameBuffer.append(featureServiceName.toLowerCase());
      tableNameBuffer.append("_").append(layerId);

      String tableName = quoteIdentifier(tableNameBuffer.toString());
      conn = datasource.getConnection();
      String sql = MessageFormat.format(SELECT_TEMPLATE, tableName);
      theLogger.info(sql);
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, key);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timestamp = rs.getTimestamp("timestamp", calendar).getTime();
        if (lastModified < timestamp)
        {
          result = new SDSResponse();
          result.setEtag(rs.getString("etag"));
          byte[] fsResponse = rs.getBytes("fs_response");
          result.setLastModifiedTime(String.valueOf(timestamp));
          result.setResponseBytes(fsResponse);
          result.setContentLength(fsResponse.length);
          // The response is always marked as compressed JSON, whatever format the caller passed to
          // put.
          result.setCompressed(true);
          result.setContentType("application/json;charset=UTF-8");
        }
      }
    }
    catch (SQLException ex) { theLogger.severe(ex.getMessage()); }
    finally
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
      if (conn != null) conn.close();
    }

    return result;
  }

  /**
   * Drops the whole layer table; with no IF EXISTS and no catch, dropping a table that was never
   * created throws SQLException to the caller, while the finally still restores auto-commit and
   * closes the connection.
   */
  @Override
  public void disableLayerCache(String tid, String featureServiceName, int layerId) throws Exception
  {
    Connection conn = null;
    Statement st = null;
    boolean autoCommit = true;
    try
    {
      StringBuffer tableNameBuffer = new StringBuffer();
      tableNameBuffer.append(FEATURE_TILE_CACHE_PREFIX);
      if (tid != null)
      {
        tableNameBuffer.append(tid).append("_");
      }
      tableNameBuffer.append(featureServiceName.toLowerCase());
      tableNameBuffer.append("_").append(layerId);

      String tableName = quoteIdentifier(tableNameBuffer.toString());
      conn = datasource.getConnection();
      autoCommit = conn.getAutoCommit();
      conn.setAutoCommit(false);
      st = conn.createStatement();
      String sql = "DROP TABLE " + tableName;
      theLogger.info(sql);
      st.executeUpdate(sql);
      conn.commit();
    }
    finally
    {
      if (st != null) st.close();
      if (conn != null)
      {
        conn.setAutoCommit(autoCommit);
        conn.close();
      }
    }
  }

  @Override
  public void close()
  {
    datasource.close();
  }
  
  // quoted identifier in the upper case that unquoted identifiers resolve to
  private static String quoteIdentifier(String name)
  {
    // Doubling embedded quotes keeps the name a single identifier, e.g. ftc_a"b_x_1 becomes
    // "FTC_A""B_X_1".
    return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
  }
  
  /**
   * Copies only the keys present in the JSON, so the pool keeps its own defaults for the rest;
   * getInt, getLong and getBoolean throw JSONException when a present value cannot be converted.
   */
  private static PoolProperties convert(JSONObject properties) throws JSONException, IOException 
  {
    PoolProperties poolProps = new PoolProperties();
    if (properties.has("abandonWhenPercentageFull")) poolProps.setAbandonWhenPercentageFull(properties.getInt("abandonWhenPercentageFull"));
    if (properties.has("accessToUnderlyingConnectionAllowed")) poolProps.setAccessToUnderlyingConnectionAllowed(properties.getBoolean("accessToUnderlyingConnectionAllowed"));
    if (properties.has("alternateUsernameAllowed")) poolProps.setAlternateUsernameAllowed(properties.getBoolean("alternateUsernameAllowed"));
    if (properties.has("connectionProperties")) poolProps.setConnectionProperties(properties.getString("connectionProperties"));
    if (properties.has("dataSourceJNDI")) poolProps.setDataSourceJNDI(properties.getString("dataSourceJNDI"));
    // dbProperties is one string in java.util.Properties text form, e.g. a=1 and b=2 on separate
    // lines load as two entries passed to the driver.
    if (properties.has("dbProperties")) 
    {
      String dbPropertiesStr = properties.getString("dbProperties");
      Reader reader = new StringReader(dbPropertiesStr);
      Properties dbProperties = new Properties();
      dbProperties.load(reader);
      poolProps.setDbProperties(dbProperties);
    }
    if (properties.has("defaultAutoCommit")) poolProps.setDefaultAutoCommit(properties.getBoolean("defaultAutoCommit"));
    if (properties.has("defaultCatalog")) poolProps.setDefaultCatalog(properties.getString("defaultCatalog"));
    if (properties.has("defaultReadOnly")) poolProps.setDefaultReadOnly(properties.getBoolean("defaultReadOnly"));
    if (properties.has("defaultTransactionIsolation")) poolProps.setDefaultTransactionIsolation(properties.getInt("defaultTransactionIsolation"));
    if (properties.has("driverClassName")) poolProps.setDriverClassName(properties.getString("driverClassName"));
    if (properties.has("fairQueue")) poolProps.setFairQueue(properties.getBoolean("fairQueue"));
    if (properties.has("initialSize")) poolProps.setInitialSize(properties.getInt("initialSize"));
    if (properties.has("initSQL")) poolProps.setInitSQL(properties.getString("initSQL"));
    if (properties.has("jdbcInterceptors")) poolProps.setJdbcInterceptors(properties.getString("jdbcInterceptors"));
    if (properties.has("jmxEnabled")) poolProps.setJmxEnabled(properties.getBoolean("jmxEnabled"));
    if (properties.has("logAbandoned")) poolProps.setLogAbandoned(properties.getBoolean("logAbandoned"));
    if (properties.has("maxActive")) poolProps.setMaxActive(properties.getInt("maxActive"));
    if (properties.has("maxAge")) poolProps.setMaxAge(properties.getLong("maxAge"));
    if (properties.has("maxIdle")) poolProps.setMaxIdle(properties.getInt("maxIdle"));
    if (properties.has("maxWait")) poolProps.setMaxWait(properties.getInt("maxWait"));
    if (properties.has("minEvictableIdleTimeMillis")) poolProps.setMinEvictableIdleTimeMillis(properties.getInt("minEvictableIdleTimeMillis"));
    if (properties.has("minIdle")) poolProps.setMinIdle(properties.getInt("minIdle"));
    if (properties.has("name")) poolProps.setName(properties.getString("name"));
    if (properties.has("numTestsPerEvictionRun")) poolProps.setNumTestsPerEvictionRun(properties.getInt("numTestsPerEvictionRun"));
    if (properties.has("password")) poolProps.setPassword(properties.getString("password"));
    if (properties.has("removeAbandoned")) poolProps.setRemoveAbandoned(properties.getBoolean("removeAbandoned"));
    if (properties.has("removeAbandonedTimeout")) poolProps.setRemoveAbandonedTimeout(properties.getInt("removeAbandonedTimeout"));
    if (properties.has("suspectTimeout")) poolProps.setSuspectTimeout(properties.getInt("suspectTimeout"));
    if (properties.has("testOnBorrow")) poolProps.setTestOnBorrow(properties.getBoolean("testOnBorrow"));
    if (properties.has("testOnConnect")) poolProps.setTestOnConnect(properties.getBoolean("testOnConnect"));
    if (properties.has("testOnReturn")) poolProps.setTestOnReturn(properties.getBoolean("testOnReturn"));
    if (properties.has("testWhileIdle")) poolProps.setTestWhileIdle(properties.getBoolean("testWhileIdle"));
    if (properties.has("timeBetweenEvictionRunsMillis")) poolProps.setTimeBetweenEvictionRunsMillis(properties.getInt("timeBetweenEvictionRunsMillis"));
    if (properties.has("url")) poolProps.setUrl(properties.getString("url"));
    if (properties.has("useEquals")) poolProps.setUseEquals(properties.getBoolean("useEquals"));
    if (properties.has("useLock")) poolProps.setUseLock(properties.getBoolean("useLock"));
    if (properties.has("username")) poolProps.setUsername(properties.getString("username"));
    if (properties.has("validationInterval")) poolProps.setValidationInterval(properties.getLong("validationInterval"));
    if (properties.has("validationQuery")) poolProps.setValidationQuery(properties.getString("validationQuery"));
    if (properties.has("validatorClassName")) poolProps.setValidatorClassName(properties.getString("validatorClassName"));
    return poolProps;
  }
}
