/*
 * Serves two method-channel calls that take and drop a Wi-Fi multicast lock kept in the owning
 * MainActivity's multicastLock field, and passes a key-event reply's "handled" flag on to a
 * response handler. The class has two roles with different owners: as method handler the owner is
 * cast to MainActivity, and as reply the owner must be a ChannelHandler whose own owner is an
 * EventResponseHandler.
 */
package app.channels

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.alroria.stage_connect.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler
import io.flutter.plugin.common.BasicMessageChannel.Reply
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the multicast lock method calls for [MainActivity] and unpacks key event replies.
 */
class ChannelHandler(private val owner: Any) : MethodCallHandler, Reply<Any> {
    override fun onMethodCall(call: MethodCall, result: Result) {
        val activity = owner as MainActivity

        when (call.method) {
            "acquireMulticastLock" -> {
                try {
                    // An already held lock is reported as success without creating a second one,
                    // so repeated acquire calls are harmless.
                    if (activity.multicastLock != null && activity.multicastLock!!.isHeld) {
                        Log.d("MainActivity", "WiFi Multicast Lock already held")
                        result.success(true)
                        return
                    }

                    val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    activity.multicastLock = wifiManager.createMulticastLock("AlroRia_Multicast")
                    // Without reference counting, a single release frees the lock however many
                    // times acquire ran.
                    activity.multicastLock?.setReferenceCounted(false)
                    activity.multicastLock?.acquire()

                    Log.d("MainActivity", "WiFi Multicast Lock acquired")
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to acquire multicast lock", e)
                    result.error("MULTICAST_LOCK_ERROR", e.message, null)

                }
            }
            "releaseMulticastLock" -> {
                try {
                    // A null or unheld lock still yields success, so release can be called freely;
                    // clearing the field makes the next acquire build a fresh lock.
                    if (activity.multicastLock != null && activity.multicastLock!!.isHeld) {
                        activity.multicastLock?.release()
                        activity.multicastLock = null
                        Log.d("MainActivity", "WiFi Multicast Lock released")
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to release multicast lock", e)
                    result.error("MULTICAST_LOCK_ERROR", e.message, null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun reply(data: Any?) {
        // Null data, or a JSON message whose "handled" value cannot be read as a boolean, counts
        // as not handled.
        val handled = if (data != null) {
            try { (data as JSONObject).getBoolean("handled") }
            catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                false
            }
        } else false
        // The owner here is another handler that wraps the response handler.
        ((owner as ChannelHandler).owner as EventResponseHandler).onFrameworkResponse(handled)
    }
}
