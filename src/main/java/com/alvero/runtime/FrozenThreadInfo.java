/*
 * Holds three values fixed at construction, with EMPTY offering a zero-length array for returning
 * no entries.
 */
package com.alvero.runtime;

public final class FrozenThreadInfo {
  public static FrozenThreadInfo[] EMPTY = {};
  
  public final int myTRN;
  
  public final int myFrame;
  
  public final long myLastChangeUptimeNs;

  public FrozenThreadInfo(int trn, int frame, long lastChangeUptimeNs) {
    myTRN = trn;
    myFrame = frame;
    myLastChangeUptimeNs = lastChangeUptimeNs;
  }
}
