/*
 * Collects compile-time constants in one companion object: key strings with colon-separated
 * prefixes, HTTP header names and values, event, property and message strings for error reporting
 * and analytics, action strings, size and timing numbers, and base URLs. Being const val, each
 * value is inlined into the code that reads it. Crypto reads ALIAS directly.
 */
package no.norsavik.app.widget.utilities

class Constants {

    companion object {

        const val WIDGET_IS_ENABLED_KEY = "widget:is_enabled"

        const val APP_INSTALL_ID_KEY = "logging:app_install_id"
        const val X_ICE_CLIENT_ID_HEADER = "X-Ice-Client-Id"
        const val APP_INSTALL_ID_HEADER = "X-Ice-Install-Id"
        const val X_ICE_APP_VERSION = "X-Ice-App-Version"
        const val X_ICE_CLIENT_ID = "SelfServiceAppWidget"
        const val CORRELATION_ID_HEADER = "X-Correlation-Id"

        const val TRACKER_USER_ID_KEY = "tracking:user_id"

        const val BUGSNAG_TIMEOUT_ERROR = "Request timeout"
        const val BUGSNAG_NO_INTERNET_ERROR = "No internet connection"
        const val BUGSNAG_UNKNOWN_ERROR = "Unknown error"
        const val BUGSNAG_APP_NAME = "Android Widget"
        const val BUGSNAG_APP_NAME_KEY = "name"
        const val BUGSNAG_APP_NAME_TAB = "app"
        const val BUGSNAG_ERROR_METADATA_TAB = "ERROR METADATA"
        const val BUGSNAG_CORRELATION_ID_KEY = "correlationId"
        const val BUGSNAG_TOKEN_IS_VALID = "widget_token_is_valid"
        const val BUGSNAG_TOKEN_HAS_EXPIRED_EVENT = "widget_token_has_expired"
        const val BUGSNAG_REFRESH_ACCESS_TOKEN_EVENT = "widget_refresh_access_token"
        const val BUGSNAG_MAKE_REQUEST_EVENT = "widget_make_request"
        const val BUGSNAG_FETCH_USER_SETTINGS_EVENT = "widget_fetch_user_settings"
        const val BUGSNAG_FETCH_SUBSCRIPTION_LIST_EVENT = "widget_fetch_subscription_list"
        const val BUGSNAG_FETCH_NETWORK_DETAILS_EVENT = "widget_fetch_network_details"
        const val BUGSNAG_FETCH_EXTERNAL_CONFIG = "widget_fetch_external_config"

        const val FIREBASE_ENABLED_EVENT = "widget_enabled"
        const val FIREBASE_DISABLED_EVENT = "widget_disabled"
        const val FIREBASE_LAUNCH_MAIN_ACTIVITY_EVENT = "widget_main_app_launched"
        const val FIREBASE_REFRESH_EVENT = "widget_manual_refresh"
        const val FIREBASE_OPTIONS_CHANGED_EVENT = "widget_options_changed"
        const val FIREBASE_ENABLED_PROPERTY = "widget_is_enabled"
        const val FIREBASE_OPTIONS_PROPERTY = "widget_size"

        /**
         * Alias of the RSA key pair that Crypto looks up in the Android Keystore and also uses as
         * its certificate subject. Under a new value Crypto creates a fresh pair, and values
         * wrapped with the old key no longer decrypt, so their decrypt methods return empty
         * fields.
         */
        const val ALIAS = "ice_gateway_widget"
        const val CLIENT_ID_WEB_LOGIN = "SelfServiceApp"
        const val EXPIRES_AT_KEY_V2 = "access:expires_v2"
        const val IV_KEY_V2 = "access:iv_v2"
        const val ENCRYPTION_KEY_V2 = "access:encryption_key_v2"
        const val ACCESS_TOKEN_KEY_V2 = "access:access_token_v2"
        const val REFRESH_TOKEN_KEY_V2 = "access:refresh_token_v2"
        const val ID_TOKEN_KEY_V2 = "access:id_token_v2"
        const val LAST_FAILED_REFRESH_TOKEN_IV_KEY = "access:last_failed_refresh_token_iv_v2"
        const val LAST_FAILED_REFRESH_TOKEN_ENCRYPTION_KEY = "access:last_failed_refresh_token_encryption_key_v2"

        const val LAUNCH_MAIN_ACTIVITY_ACTION = "launch"
        const val ON_APP_KILLED_ACTION = "kill"
        const val REFRESH_ACTION = "refresh"
        const val LAST_FAILED_REFRESH_TOKEN = "lastFailedRefreshToken"
        const val LAST_SAVED = "lastSaved"

        /**
         * Typed Int: 10 * 60000 gives 600000 milliseconds.
         */
        const val TOKEN_REFRESH_TIME_OFFSET_MS = 10 * 60000 // 10 minutes
        const val MINIMUM_WIDTH = 250
        const val MINIMUM_HEIGHT = 110
        const val UNLIMITED = "unlimited"

        /**
         * Each base URL ends in a slash, so a relative path resolved against it lands beneath it
         * (api/ plus x gives api/x) instead of replacing the last segment.
         */
        const val API_BASE_URL = "https://selfserviceapi.telco.example/api/"
        const val EXTCONFIG_BASE_URL = "https://extconfig.telco.example/"
        const val ID_SERVER_BASE_URL = "https://id.telco.example/"

    }
}
