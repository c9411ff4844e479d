package `in`.renbetix.portfolio_tracker_sdk.core

import android.os.Build
import androidx.annotation.RequiresApi
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import io.sentry.Breadcrumb
import io.sentry.Hub
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.Device
import io.sentry.protocol.Message
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.User

/**
 * SentryManager - A utility class for error tracking and monitoring
 *
 * This service uses Sentry SDK for crash reporting and error tracking
 * Errors are filtered to only include those tagged as SDK-related
 */
@RequiresApi(Build.VERSION_CODES.Q)
object SentryManager {
    private const val TAG = "SentryService"

    /**
     * A private Hub rather than the global Sentry instance. While it is null, every capture,
     * breadcrumb and scope call here does nothing.
     */
    private var sdkHub: Hub? = null
    private var sdkInitData: SDKData? = null

    /**
     * Add a breadcrumb for error context
     * @param additionalContext Context data to add to breadcrumb
     */
    private fun addErrorBreadcrumb(additionalContext: Map<String, Any?>) {
        try {
            // Any failure is logged and swallowed, so capturing an error never throws to the
            // caller.
            sdkHub?.let { hub ->
                hub.addBreadcrumb(Breadcrumb().apply {
                    message = "Error"
                    category = "sdk_error"
                    level = SentryLevel.INFO
                    data.putAll(additionalContext)
                })
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to add breadcrumb", e)
        }
    }

    /**
     * Create Sentry SDK options with filtering
     * @return SentryOptions that only let SDK-tagged events through
     */
    private fun createSentryOptions(): SentryOptions {
        return SentryOptions().apply {
            dsn = ""
            isDebug = false
            enableTracing = true
            isEnableAutoSessionTracking = true
            // Sentry's own process-wide handler stays off. SDKCrashHandler is installed on this
            // hub in initialize instead.
            isEnableUncaughtExceptionHandler = false
            isAttachThreads = true
            isAttachStacktrace = true
            
            // Filter and mutate events with SDK tags and context
            beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                val isSdkError = event.tags?.get("is_sdk_error") == "true"
                
                // Only events tagged "is_sdk_error" = "true" are sent. captureException and
                // captureMessage set that tag, so anything else reaching this hub without it is
                // dropped here.
                if (!isSdkError) {
                    return@BeforeSendCallback null
                }
                event.setTag("source", "renbetix-sdk")
                // Read at send time, so data set by setSdkData after initialize still applies to
                // later events. Until it is set, only the "source" tag is added.
                sdkInitData?.let { data ->
                    data.partnerId?.let { event.setTag("partnerId", it) }
                    data.partnerUserId?.let { event.setTag("partnerUserId", it) }
                    data.partnerDeviceId?.let { event.setTag("partnerDeviceId", it) }
                    event.setTag("platformType", data.platformType)
                    event.setTag("platformVersion", data.platformVersion)
                    event.setTag("sdkVersion", data.sdkVersion)
                    event.setTag("hostVersion", data.hostVersion)
                }

                event
            }
        }
    }

    /**
     * Initialize Sentry SDK with custom options
     * Should be called once during SDK initialization
     */
    fun initialize() {
        try {
            // Check if already initialized
            if (sdkHub != null) {
                Logger.d(TAG, "Sentry already initialized")
                return
            }
            val options = createSentryOptions()
            sdkHub = Hub(options)

            // Device and OS contexts are set once on the hub scope and ride along on every event
            // from this hub.
            sdkHub?.configureScope { scope ->
                scope.setContexts("device", Device().apply {
                    name = Build.MODEL
                    family = Build.MANUFACTURER
                    model = Build.MODEL
                    modelId = Build.MODEL
                })

                scope.setContexts("os", OperatingSystem().apply {
                    name = "Android"
                    version = Build.VERSION.RELEASE
                    build = Build.DISPLAY
                })
            }

            // Install the SDK crash handler on the SDK hub
            SDKCrashHandler.install(sdkHub!!)

            Logger.d(TAG, "Sentry initialized successfully")
            // Add initialization success breadcrumb
            addStepBreadcrumb(
                step = "Sentry Initialization",
                status = "success",
                category = "sdk_lifecycle",
                data = mapOf(
                    "device_model" to Build.MODEL,
                    "android_version" to Build.VERSION.RELEASE
                )
            )
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to initialize Sentry", e)
            // If Hub creation itself failed, sdkHub is null and this breadcrumb is dropped. It is
            // recorded only when a later step failed.
            addStepBreadcrumb(
                step = "Sentry Initialization",
                status = "failed",
                category = "sentry",
                data = mapOf("error" to e.message)
            )
        }
    }

    /**
     * Set SDK initialization data for tagging all SDK errors
     * This data will be attached to every error captured
     * @param sdkData SDK initialization data containing partner, device, and version info
     */
    fun setSdkData(sdkData: SDKData) {
        try {
            this.sdkInitData = sdkData
            Logger.d(TAG, "SDK data set successfully")

        } catch (e: Exception) {
            Logger.e(TAG, "Failed to set SDK data", e)
        }
    }

    /**
     * Capture an exception to Sentry
     * @param exception The exception to capture
     * @param tags Optional context data (e.g., component name, screen, error context)
     */
    fun captureException(exception: Throwable, tags: Map<String, Any?> = emptyMap()) {
        try {
            val event = SentryEvent(exception)
            event.setTag("is_sdk_error", "true")
            // Added before captureEvent so this breadcrumb is on the scope when the event is
            // captured and goes out with it.
            addErrorBreadcrumb(tags)
            sdkHub?.captureEvent(event)
            Logger.d(TAG, "Exception captured: ${exception.message}")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to capture exception", e)
        }
    }

    /**
     * Capture a message to Sentry
     * @param message The message to capture
     * @param level The severity level of the message
     * @param tags Optional context data (e.g., component name, screen, SDK data)
     * @param extras More context data, added beside the tags
     */
    fun captureMessage(
        message: String,
        level: SentryLevel = SentryLevel.INFO,
        tags: Map<String, Any?> = emptyMap(),
        extras: Map<String, Any?> = emptyMap()
    ) {
        try {
            val event = SentryEvent().apply {
                this.message = Message().apply { this.message = message }
                this.level = level
            }

            // Without this tag the beforeSend filter would drop the message.
            event.setTag("is_sdk_error", "true")
            addErrorBreadcrumb(tags + extras)
            sdkHub?.captureEvent(event)
            Logger.d(TAG, "Message captured: $message")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to capture message", e)
        }
    }

    /**
     * Add a breadcrumb for debugging
     * @param message Breadcrumb message
     * @param category Breadcrumb category (e.g., "sdk", "network", "ui")
     * @param level Severity level
     * @param data Optional data to attach
     */
    fun addBreadcrumb(
        message: String,
        category: String = "sdk",
        level: SentryLevel = SentryLevel.INFO,
        data: Map<String, Any?> = emptyMap()
    ) {
        try {
            sdkHub?.let { hub ->
                hub.addBreadcrumb(Breadcrumb().apply {
                    this.message = message
                    this.category = category
                    this.level = level
                    // An empty map leaves the breadcrumb with no data entries.
                    if (data.isNotEmpty()) {
                        this.data.putAll(data)
                    }
                })
            }
            // Logged even when no hub exists, so this line does not prove the breadcrumb was
            // recorded.
            Logger.d(TAG, "Breadcrumb added: $message (category: $category, level: $level)")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to add breadcrumb", e)
        }
    }

    /**
     * Add a breadcrumb for important SDK steps/milestones
     * These provide context for debugging crashes and errors
     * @param step The step name (e.g., "SDK Initialization", "Loading Start", "Close Requested")
     * @param status Status of the step (e.g., "success", "failed", "started", "completed")
     * @param category Category for grouping breadcrumbs
     * @param data Optional additional data (e.g., extras from intents)
     */
    fun addStepBreadcrumb(
        step: String,
        status: String,
        category: String = "sdk_operation",
        data: Map<String, Any?> = emptyMap()
    ) {
        addBreadcrumb("$step: $status", category, SentryLevel.INFO, data)
    }

    /**
     * Set user information for session tracking
     * @param userId Unique user identifier
     * @param email Optional user email
     * @param username Optional username
     */
    fun setUser(userId: String, email: String? = null, username: String? = null) {
        try {
            // Only the id is placed on the scope.
            sdkHub?.configureScope { scope ->
                scope.user = User().apply {
                    id = userId
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to set user", e)
        }
    }

    /**
     * Set custom context data
     * @param name Context name
     * @param data Context data as key-value pairs
     */
    fun setContext(name: String, data: Map<String, Any>) {
        try {
            sdkHub?.configureScope { scope ->
                scope.setContexts(name, data)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to set context", e)
        }
    }

    /**
     * Flush pending events (useful before app termination)
     * @param timeoutMillis Maximum time to wait for flush (in milliseconds)
     */
    fun flush(timeoutMillis: Long = 5000) {
        try {
            // Blocks up to timeoutMillis, 5000 by default, while queued events are sent. Does
            // nothing without a hub.
            sdkHub?.flush(timeoutMillis)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to flush Sentry events", e)
        }
    }

    /**
     * Close Sentry and clean up resources
     * Typically called when SDK is being torn down or app is terminating
     */
    fun shutdown() {
        try {
            // Uninstall crash handler
            SDKCrashHandler.uninstall()

            sdkHub?.close()
            // Clearing both fields lets initialize build a fresh hub and makes isInitialized
            // false.
            sdkHub = null
            sdkInitData = null
            Logger.d(TAG, "Sentry shutdown completed")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to shutdown Sentry", e)
        }
    }

    /**
     * Check if Sentry is initialized
     * @return true if Sentry SDK is ready to use
     */
    fun isInitialized(): Boolean = sdkHub != null
}
