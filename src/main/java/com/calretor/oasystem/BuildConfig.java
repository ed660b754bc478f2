package com.calretor.oasystem;

/** 
 * com.calretor.oasystem.BuildConfig 
 */  
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
