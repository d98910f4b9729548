/*
 * Stands in for JindoSDK's S3 Hadoop filesystem: s3://bucket/key kept under the local folder
 * "fs.jindo.local-root" (see JindoHadoopSystem); sends nothing to any S3 endpoint.
 */
package com.aliyun.jindodata.s3;

import com.aliyun.jindodata.common.JindoHadoopSystem;

public class JindoS3FileSystem extends JindoHadoopSystem {
  public JindoS3FileSystem() {
    super("s3");
  }
}
