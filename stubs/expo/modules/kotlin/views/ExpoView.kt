// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/**
 * Unlike Expo's ExpoView, this stub never reads shouldUseAndroidLayout.
 */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when Android's own layout, not the host's, measures the children. */
  open val shouldUseAndroidLayout = false
}
