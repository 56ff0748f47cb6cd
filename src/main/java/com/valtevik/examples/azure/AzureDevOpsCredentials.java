/*
 * Holds an Azure DevOps OAuth access and refresh token with the account's username and email. It
 * tracks expiry as an approximate instant: the local time of construction or update plus the token
 * lifetime. Callers can check isNearExpiration, and update overwrites every field of this same
 * object.
 */
package com.valtevik.examples.azure;

import java.time.Duration;
import java.time.Instant;

public class AzureDevOpsCredentials {

  private String accessToken;
  private String refreshToken;
  private Duration expirationDuration;
  private String username;
  private String email;
  private Instant expirationApproxInstant;

  public AzureDevOpsCredentials(String accessToken, String refreshToken, Duration expirationDuration, String username, String email) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expirationDuration = expirationDuration;
    this.username = username;
    this.email = email;
    // A null expirationDuration makes Instant.plus throw, so a lifetime must always be given.
    this.expirationApproxInstant = Instant.now().plus(expirationDuration);
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }
  
  @Override
  public String toString() {
    return getAccessToken();
  }

  public String getUsername() {
    return username;
  }

  public String getEmail() {
    return email;
  }

  public Duration getExpirationDuration() {
    return expirationDuration;
  }
  
  // return true if token will expire in less than 2 minutes.
  public boolean isNearExpiration() {
    // Example: if the object was built at time t with a 3600-second lifetime, this becomes true
    // once now passes t + 58 minutes.
    return this.expirationApproxInstant.isBefore(Instant.now().plus(Duration.ofMinutes(2)));
  }

  public void update(AzureDevOpsCredentials newCredentials) {
    this.accessToken = newCredentials.getAccessToken();
    this.refreshToken = newCredentials.getRefreshToken();
    this.expirationDuration = newCredentials.getExpirationDuration();
    this.username = newCredentials.getUsername();
    this.email = newCredentials.getEmail();
    // Expiry restarts from the current time using the new lifetime; the other object's own
    // computed instant is not copied.
    this.expirationApproxInstant = Instant.now().plus(newCredentials.getExpirationDuration());
  }

}
