/*
 * Holds one cached response's body and the values that go with it as plain mutable fields. A
 * cache's get fills them through the setters and the caller reads them through the getters, with
 * no checks on any value. Every field starts as null, zero or false, except modified.
 */
package com.esri.sds.ftc;

/**
 * A cached feature service response as a cache's get gives it back to the host
 */
public class SDSResponse
{
  private String etag = null;
  private String lastModifiedTime = null;
  private byte[] responseBytes = null;
  /**
   * Kept apart from responseBytes and never derived from it, so whoever sets the body must set
   * this to match.
   */
  private int contentLength = 0;
  private boolean compressed = false;
  private String contentType = null;
  // a response is taken as modified unless the cache says otherwise
  private boolean modified = true;

  public String getEtag() { return etag; }
  public void setEtag(String etag) { this.etag = etag; }

  public String getLastModifiedTime() { return lastModifiedTime; }
  public void setLastModifiedTime(String lastModifiedTime) { this.lastModifiedTime = lastModifiedTime; }

  public byte[] getResponseBytes() { return responseBytes; }
  public void setResponseBytes(byte[] responseBytes) { this.responseBytes = responseBytes; }

  public int getContentLength() { return contentLength; }
  public void setContentLength(int contentLength) { this.contentLength = contentLength; }

  public boolean isCompressed() { return compressed; }
  public void setCompressed(boolean compressed) { this.compressed = compressed; }

  public String getContentType() { return contentType; }
  public void setContentType(String contentType) { this.contentType = contentType; }

  /**
   * The tests expect false only on an eTag match, and then with a null body.
   */
  public boolean isModified() { return modified; }
  public void setModified(boolean modified) { this.modified = modified; }
}
