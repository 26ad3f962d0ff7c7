package com.mileren.kim.client;

public final class BuildConfig {
    public static final String BUILD_TYPE = "releaseKim";
          		public static final boolean DEBUG = false;
public static final String FLAVOR = "Kim";
public static final String APPLICATION_ID = "com.mileren.kim.client";
public static final String VERSION_NAME = "1.0";
public static final int VERSION_CODE = 1;


  		public static final String tracker = "UA-00000000-0";
	  	public static final String appId = "com.mileren.kim";
        public static final String url = "market://details?id=" + appId;
}
