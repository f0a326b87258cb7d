package com.syriria.snaprack.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syriria.snaprack.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.6.0";
  public static final String SNAPRACK_ALLOWED_RUNTIME_ENVIRONMENTS = "production";
  public static final String SNAPRACK_BUILD_CHANNEL = "production";
  public static final String SNAPRACK_RUNTIME_ENVIRONMENT_DEFAULT = "production";
  public static final String SNAPRACK_INSTALL_IDENTIFIER = "com.syriria.snaprack.android";
  public static final String SNAPRACK_PROJECT_ID = "example-project-id";
  public static final String SNAPRACK_PRODUCTION_FIRESTORE_DATABASE = "(default)";
  public static final String SNAPRACK_DEV_FIRESTORE_DATABASE = "dev-main";
  public static final String SNAPRACK_STAGING_FIRESTORE_DATABASE = "staging";
  public static final String SNAPRACK_PRODUCTION_STORAGE_PREFIX = "";
  public static final String SNAPRACK_DEV_STORAGE_PREFIX = "dev";
  public static final String SNAPRACK_STAGING_STORAGE_PREFIX = "staging";
  public static final String SNAPRACK_VISIBLE_APP_NAME = "SnapRack";
  public static final String SNAPRACK_ICON_OVERLAY_LABEL = "";
  public static final String SNAPRACK_DISPLAY_NAME_SUFFIX = "";
  public static final String SNAPRACK_HELP_URL = "https://www.vendor.example/contact";
  public static final String SNAPRACK_TERMS_URL = "https://www.vendor.example/legal";
  public static final String SNAPRACK_IOS_EULA_URL = "https://www.vendor.example/legal/eula/ios";
  public static final String SNAPRACK_PRODUCTION_APP_HOSTING_ORIGIN = "https://web-app.hosting.example";
  public static final String SNAPRACK_DEV_APP_HOSTING_ORIGIN = "https://web-app-dev.hosting.example";
  public static final String SNAPRACK_STAGING_APP_HOSTING_ORIGIN = "https://web-app-staging.hosting.example";
  public static final String SNAPRACK_PRODUCTION_CANONICAL_WEB_ORIGIN = "https://web.site.example";
  public static final String SNAPRACK_DEV_CANONICAL_WEB_ORIGIN = "https://web-dev.site.example";
  public static final String SNAPRACK_STAGING_CANONICAL_WEB_ORIGIN = "https://web-staging.site.example";
  public static final String SNAPRACK_PRODUCTION_APP_HOSTING_BACKEND_ID = "web-backend";
  public static final String SNAPRACK_DEV_APP_HOSTING_BACKEND_ID = "web-backend-dev";
  public static final String SNAPRACK_STAGING_APP_HOSTING_BACKEND_ID = "web-backend-staging";
}
