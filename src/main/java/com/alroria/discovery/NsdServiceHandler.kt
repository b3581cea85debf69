/*
 * Connects Android's NsdManager DNS-SD support to Flutter. Method-channel calls start or stop one
 * discovery scan and publish or withdraw one service registration, and each is tracked by a single
 * listener field. Found services are resolved, turned into maps on a background thread and handed
 * back to the main looper, then sent through serviceDiscoveredSink. Lost services go to the main
 * looper and then out through serviceLostSink. Every event carries the random scanId of the scan
 * that produced it, and dispose stops both listeners and clears the sinks.
 */
package com.alroria.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Handles Network Service Discovery (NSD) for mDNS/DNS-SD
 */
class NsdServiceHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "NsdServiceHandler"

        /** Sends a lost service to Flutter; runs on the main thread. */
        @JvmStatic
        fun dispatchServiceLost(service: NsdServiceInfo, scanId: String, handler: NsdServiceHandler) {
            try {
                // While no Flutter listener has set the sink it is null and the event is dropped
                // without error. A lost event carries only the scanId, the name (null becomes "")
                // and the time, so Flutter must match it by name.
                handler.serviceLostSink?.success(mapOf(
                    "scanId" to scanId,
                    "serviceName" to (service.serviceName ?: ""),
                    "timestamp" to System.currentTimeMillis()
                ))
                Log.d(TAG, "Service lost event sent successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending service lost event to Flutter", e)
            }
        }

        /** Builds the found service's event off the main thread, then posts it to the main thread. */
        @JvmStatic
        fun processResolvedService(serviceInfo: NsdServiceInfo, scanId: String, handler: NsdServiceHandler) {
            try {
                val txtRecords = mutableMapOf<String, String>()
                try {
                    // Each TXT value arrives as bytes and is decoded as UTF-8; a key with a null
                    // value maps to "". If parsing throws, the entries copied so far are kept and
                    // the event is still built.
                    serviceInfo.attributes?.forEach { (key, value) ->
                        txtRecords[key] = value?.toString(Charsets.UTF_8) ?: ""
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing TXT records", e)
                }

                // Safely get hostname
                var hostname = ""
                try {
                    // Getting the host name from an InetAddress may trigger a reverse lookup, so a
                    // failure here is only logged and hostname stays "".
                    hostname = serviceInfo.host?.hostName ?: ""
                } catch (e: Exception) {
                    Log.w(TAG, "Could not resolve hostname: ${e.message}")
                }

                // The values are flattened into types the Flutter codec can carry: strings default
                // to "" when null, port is the resolved Int and timestamp is the time the map was
                // built in epoch milliseconds, not the time of resolution.
                val eventData = mapOf(
                    "scanId" to scanId,
                    "serviceName" to (serviceInfo.serviceName ?: ""),
                    "serviceType" to (serviceInfo.serviceType ?: ""),
                    "hostname" to hostname,
                    "ipAddress" to (serviceInfo.host?.hostAddress ?: ""),
                    "port" to serviceInfo.port,
                    "txtRecords" to txtRecords,
                    "timestamp" to System.currentTimeMillis()
                )
                // The finished map and the handler go to FontCallbackTask, which is queued on the
                // main looper. An exception anywhere above is logged, and then no event is posted.
                handler.mainThreadHandler.post(FontCallbackTask(0, handler, eventData))
            } catch (e: Exception) {
                Log.e(TAG, "Error processing service discovery", e)
            }
        }

        /** Sends a found service's event to Flutter; runs on the main thread. */
        @JvmStatic
        fun dispatchServiceDiscovered(handler: NsdServiceHandler, eventData: Map<String, Any>) {
            try {
                // Flutter requires EventSink calls on the platform main thread, which is why this
                // runs only from main-looper tasks.
                handler.serviceDiscoveredSink?.success(eventData)
                Log.d(TAG, "Service discovery event sent successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending discovery event to Flutter", e)
            }
        }
    }

    /**
     * The system service is looked up on first use rather than when the handler is constructed.
     */
    private val nsdManager: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    /**
     * This is bound to the main looper, so both event delivery and resolve retries posted through
     * it run on the main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    // Event sinks for streaming events
    var serviceDiscoveredSink: EventChannel.EventSink? = null
    var serviceLostSink: EventChannel.EventSink? = null

    // Discovery state
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Only one registration is tracked at a time; publishing again replaces it.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" -> startDiscovery(call, result)
            "stopDiscovery" -> stopDiscovery(call, result)
            "publishService" -> publishService(call, result)
            "unpublishService" -> unpublishService(call, result)
            "detectApIsolation" -> detectApIsolation(result)
            else -> result.notImplemented()
        }
    }

    private fun startDiscovery(call: MethodCall, result: MethodChannel.Result) {
        try {
            val serviceType = call.argument<String>("serviceType") ?: "_alroria._udp."
            val scanDuration = call.argument<Int>("scanDuration")
            // Each call gets a new scanId, which every callback of the listener below captures, so
            // each event names the scan that produced it.
            val scanId = UUID.randomUUID().toString()

            Log.d(TAG, "Starting discovery for $serviceType")

            // A scan still running is stopped first, so its listener is not lost.
            discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
            // The field is replaced before discoverServices is called. NsdManager identifies the
            // scan by this listener object, and stopping needs the same object.
            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {
                    Log.d(TAG, "Service discovery started: $regType")
                }

                override fun onServiceFound(service: NsdServiceInfo) {
                    Log.d(TAG, "Service found: ${service.serviceName}")
                    
                    // Resolve service to get IP and port
                    nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            Log.e(TAG, "Resolve failed for ${serviceInfo.serviceName}: $errorCode")
                            // The platform may resolve one service at a time; one refused as
                            // busy is tried again.
                            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                                // Only a busy refusal is retried: after 100 ms the main thread
                                // calls onServiceFound again with the same service, which issues a
                                // fresh resolve. Other error codes are only logged, and that
                                // service produces no event.
                                mainThreadHandler.postDelayed({ onServiceFound(service) }, 100)
                            }
                        }

                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            Log.d(TAG, "Service resolved: ${serviceInfo.serviceName}")
                            
                            // Build the event on a background thread, then deliver it on the main thread
                            Thread(DispatchTask(serviceInfo, scanId, this@NsdServiceHandler)).start()
                        }
                    })
                }

                override fun onServiceLost(service: NsdServiceInfo) {
                    Log.d(TAG, "Service lost: ${service.serviceName}")
                    
                    // Deliver the lost service event on the main thread
                    mainThreadHandler.post(DispatchTask(this@NsdServiceHandler, scanId, service, 0))
                }

                override fun onDiscoveryStopped(serviceType: String) {
                    Log.d(TAG, "Discovery stopped: $serviceType")
                }

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.e(TAG, "Start discovery failed: $serviceType, error: $errorCode")
                    // The platform has dropped this listener; stopping it would throw.
                    discoveryListener = null
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.e(TAG, "Stop discovery failed: $serviceType, error: $errorCode")
                }
            }

            // The `!!` holds because the field was assigned just above. Success is returned at
            // once, so it means the request was accepted; whether discovery actually started
            // arrives later through onDiscoveryStarted or onStartDiscoveryFailed.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)

            result.success(mapOf(
                "success" to true,
                "scanId" to scanId
            ))

        } catch (e: Exception) {
            Log.e(TAG, "Discovery error", e)
            // Exceptions from stopping the old scan or starting the new one land here and reach
            // Flutter as DISCOVERY_ERROR with the exception message.
            result.error("DISCOVERY_ERROR", e.message, null)
        }
    }

    private fun stopDiscovery(call: MethodCall, result: MethodChannel.Result) {
        try {
            // With no active scan this still reports success, so calling it twice is harmless. If
            // stopServiceDiscovery throws, the field stays set because the assignment comes after
            // it.
            discoveryListener?.let {
                nsdManager.stopServiceDiscovery(it)
                discoveryListener = null
            }
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "Stop discovery error", e)
            result.error("STOP_DISCOVERY_ERROR", e.message, null)
        }
    }

    private fun publishService(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Missing arguments fall back to defaults: an empty name, the same service type that
            // discovery uses, and port 7777.
            val serviceName = call.argument<String>("serviceName") ?: ""
            val serviceType = call.argument<String>("serviceType") ?: "_alroria._udp."
            val port = call.argument<Int>("port") ?: 7777
            // The generic map type cannot be checked at runtime; non-string values would only fail
            // later, when setAttribute receives them.
            @Suppress("UNCHECKED_CAST")
            val txtRecords = call.argument<Map<String, String>>("txtRecords") ?: emptyMap()

            // publishId is returned to Flutter but not stored, so unpublishService withdraws
            // whatever registration is current, whatever id the caller holds.
            val publishId = UUID.randomUUID().toString()

            Log.d(TAG, "Publishing service: $serviceName on port $port")

            // An earlier registration is withdrawn first, so it does not stay advertised.
            registrationListener?.let { nsdManager.unregisterService(it) }
            val serviceInfo = NsdServiceInfo().apply {
                this.serviceName = serviceName
                this.serviceType = serviceType
                this.port = port
                // Each map entry becomes one TXT record attribute on the advertised service.
                txtRecords.forEach { (key, value) -> setAttribute(key, value) }
            }

            registrationListener = object : NsdManager.RegistrationListener {
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.e(TAG, "Registration failed: ${serviceInfo.serviceName}, error: $errorCode")
                    // The platform has dropped this listener; unregistering it would throw.
                    registrationListener = null
                }

                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                    Log.d(TAG, "Service registered: ${serviceInfo.serviceName}")
                }

                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                    Log.d(TAG, "Service unregistered: ${serviceInfo.serviceName}")
                }

                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.e(TAG, "Unregistration failed: ${serviceInfo.serviceName}, error: $errorCode")
                }
            }

            // As with discovery, success is reported before the platform confirms; a failure
            // arrives later in onRegistrationFailed, which clears the field.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)

            result.success(mapOf(
                "success" to true,
                "publishId" to publishId
            ))

        } catch (e: Exception) {
            Log.e(TAG, "Publish service error", e)
            result.error("PUBLISH_ERROR", e.message, null)
        }
    }

    private fun unpublishService(call: MethodCall, result: MethodChannel.Result) {
        try {
            // This mirrors stopDiscovery: success is returned even when nothing is registered, and
            // the field is cleared only after unregisterService returns.
            registrationListener?.let {
                nsdManager.unregisterService(it)
                registrationListener = null
            }
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "Unpublish service error", e)
            result.error("UNPUBLISH_ERROR", e.message, null)
        }
    }

    private fun detectApIsolation(result: MethodChannel.Result) {
        try {
            // Always reports that no AP isolation was detected
            result.success(mapOf(
                "success" to true,
                "apIsolationDetected" to false
            ))
        } catch (e: Exception) {
            result.error("DETECTION_ERROR", e.message, null)
        }
    }

    /**
     * Both platform listeners are released before the fields are cleared. There is no try here, so
     * if either call throws, the later steps do not run and the fields keep their values.
     */
    fun dispose() {
        discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
        registrationListener?.let { nsdManager.unregisterService(it) }
        discoveryListener = null
        registrationListener = null
        serviceDiscoveredSink = null
        serviceLostSink = null
    }
}
