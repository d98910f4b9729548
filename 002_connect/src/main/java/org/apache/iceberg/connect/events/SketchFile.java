package org.apache.iceberg.connect.events;

/** A Puffin file of intermediate column sketches, with the sizes its reader needs. */
public class SketchFile {

  private final String location;
  private final long fileSize;
  private final long footerSize;

  public SketchFile(String location, long fileSize, long footerSize) {
    this.location = location;
    this.fileSize = fileSize;
    this.footerSize = footerSize;
  }

  public String location() {
    return location;
  }

  public long fileSize() {
    return fileSize;
  }

  public long footerSize() {
    return footerSize;
  }
}
