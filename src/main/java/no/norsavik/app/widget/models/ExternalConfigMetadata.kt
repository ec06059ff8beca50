/*
 * Plain mutable holder for app and device descriptors, where only appInstallId may be null.
 */
package no.norsavik.app.widget.models

data class ExternalConfigMetadata(
    var appType: String,
    var appVersion: String,
    var mobileDevicePlatform: String,
    var os: String,
    var systemVersion: String,
    var deviceManufacturer: String,
    var deviceModel: String,
    var deviceId: String,
    var appInstallId: String?,
)
