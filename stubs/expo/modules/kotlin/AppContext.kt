// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

/** What the host hands a module: its contexts, and where view events go. */
class AppContext(
  var reactContext: Context?,
  var currentActivity: Activity?,
  /** Receives each view event as (view, event name, payload). */
  var onEvent: (View, String, Any?) -> Unit = { _, _, _ -> },
)

/** How an async function answers the host. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's promise: it keeps what the function settled with. */
class HostPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    value = message
    settled = true
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}
