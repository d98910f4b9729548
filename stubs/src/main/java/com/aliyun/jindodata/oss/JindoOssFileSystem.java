/*
 * Stands in for JindoSDK's OSS Hadoop filesystem (fs.oss.impl): oss://bucket/key kept under the
 * local folder "fs.jindo.local-root" (see JindoHadoopSystem); sends nothing to any OSS endpoint.
 */
package com.aliyun.jindodata.oss;

import com.aliyun.jindodata.common.JindoHadoopSystem;

public class JindoOssFileSystem extends JindoHadoopSystem {
  public JindoOssFileSystem() {
    super("oss");
  }
}
