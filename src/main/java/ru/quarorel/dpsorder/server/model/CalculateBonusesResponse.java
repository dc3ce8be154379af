/*
 * Carries the server's answer to a bonus calculation: a success flag, plus an optional reason and
 * an optional point count that may be null.
 */
package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

import javax.annotation.Nullable;

public class CalculateBonusesResponse implements Serializable {

  private boolean success;
  @Nullable
  private String reason;
  /**
   * Boxed so that a missing points value stays null instead of becoming 0.
   */
  @Nullable
  private Integer points;

  public boolean isSuccess() {
    return success;
  }

  @Nullable
  public String getReason() {
    return reason;
  }

  @Nullable
  public Integer getPoints() {
    return points;
  }
}
