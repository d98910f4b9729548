/*
 * Stands in for STS's AssumeRoleWithServiceIdentity request model (API 2015-04-01), which no served
 * aliyun-java-sdk-sts has; written on the served aliyun-java-sdk-core like the SDK's other STS
 * requests: an RPC request, HTTPS + POST, each setter adding its query parameter. The endpoint comes
 * from DefaultProfile.addEndpoint(region, "Sts", host).
 */
package com.aliyuncs.sts.model.v20150401;

import com.aliyuncs.RpcAcsRequest;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;

public class AssumeRoleWithServiceIdentityRequest extends RpcAcsRequest<AssumeRoleWithServiceIdentityResponse> {
  public AssumeRoleWithServiceIdentityRequest() {
    super("Sts", "2015-04-01", "AssumeRoleWithServiceIdentity");
    setProtocol(ProtocolType.HTTPS);
    setMethod(MethodType.POST);
  }

  public void setRoleArn(String roleArn) {
    putQueryParameter("RoleArn", roleArn);
  }

  public void setAssumeRoleFor(String assumeRoleFor) {
    putQueryParameter("AssumeRoleFor", assumeRoleFor);
  }

  public void setRoleSessionName(String roleSessionName) {
    putQueryParameter("RoleSessionName", roleSessionName);
  }

  public void setDurationSeconds(Long durationSeconds) {
    putQueryParameter("DurationSeconds", durationSeconds == null ? null : durationSeconds.toString());
  }

  @Override
  public Class<AssumeRoleWithServiceIdentityResponse> getResponseClass() {
    return AssumeRoleWithServiceIdentityResponse.class;
  }
}
