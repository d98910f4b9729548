/*
 * Stands in for STS's AssumeRoleWithServiceIdentity response model (API 2015-04-01), which no served
 * aliyun-java-sdk-sts has; the SDK core fills it from the response map keyed by the class name, as
 * the SDK's other STS responses do.
 */
package com.aliyuncs.sts.model.v20150401;

import com.aliyuncs.AcsResponse;
import com.aliyuncs.transform.UnmarshallerContext;

public class AssumeRoleWithServiceIdentityResponse extends AcsResponse {
  private static final String ROOT = "AssumeRoleWithServiceIdentityResponse.";
  private String requestId;
  private Credentials credentials;

  public String getRequestId() {
    return requestId;
  }

  public Credentials getCredentials() {
    return credentials;
  }

  @Override
  public AssumeRoleWithServiceIdentityResponse getInstance(UnmarshallerContext context) {
    requestId = context.stringValue(ROOT + "RequestId");
    credentials = new Credentials();
    credentials.accessKeyId = context.stringValue(ROOT + "Credentials.AccessKeyId");
    credentials.accessKeySecret = context.stringValue(ROOT + "Credentials.AccessKeySecret");
    credentials.securityToken = context.stringValue(ROOT + "Credentials.SecurityToken");
    credentials.expiration = context.stringValue(ROOT + "Credentials.Expiration");
    return this;
  }

  public static class Credentials {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;

    public String getAccessKeyId() {
      return accessKeyId;
    }

    public String getAccessKeySecret() {
      return accessKeySecret;
    }

    public String getSecurityToken() {
      return securityToken;
    }

    public String getExpiration() {
      return expiration;
    }
  }
}
