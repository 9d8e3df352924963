/*
 * Exposes room scanning to JavaScript as an Expo module: one async function reports whether the
 * phone can run ARCore-based scanning, and another asks ARCore to install or update itself. Both
 * run on the main queue, and the capability check may keep rescheduling itself on the main looper
 * until ARCore stops reporting a transient state. Host foreground and background changes are
 * forwarded to every live scanner view. A native view type takes an active flag and exposes corner
 * and room editing calls.
 */
package app.soldalin.roomscan

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.functions.Queues

class RoomScanModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RoomScan")

    // --- Capability ---------------------------------------------------------------------------

    AsyncFunction("getCapabilitiesAsync") { promise: Promise ->
      val context = appContext.reactContext
      // Without a React context this resolves with the unsupported map rather than rejecting, so
      // the caller still gets the usual map keys.
      if (context == null) {
        promise.resolve(unsupported("The app is still starting. Try again in a moment."))
        return@AsyncFunction
      }
      resolveAvailability(context, attempt = 0, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("requestArInstallAsync") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve("unsupported")
        return@AsyncFunction
      }
      val outcome = try {
        // Passing true asks ARCore to prompt the user; a declined prompt is caught separately as
        // "declined", and any other failure becomes "unsupported".
        when (ArCoreApk.getInstance().requestInstall(activity, true)) {
          ArCoreApk.InstallStatus.INSTALLED -> "installed"
          ArCoreApk.InstallStatus.INSTALL_REQUESTED -> "requested"
          else -> "unsupported"
        }
      } catch (error: UnavailableUserDeclinedInstallationException) {
        "declined"
      } catch (error: Throwable) {
        "unsupported"
      }
      promise.resolve(outcome)
    }.runOnQueue(Queues.MAIN)

    // Live scanner views are paused when the host goes to the background and resumed when it
    // returns to the foreground.
    OnActivityEntersForeground {
      RoomScanView.forEachLive { it.onHostResume() }
    }

    OnActivityEntersBackground {
      RoomScanView.forEachLive { it.onHostPause() }
    }

    // --- Room scanner view --------------------------------------------------------------------

    View(RoomScanView::class) {
      Events("onStatus", "onError")

      Prop("active") { view: RoomScanView, active: Boolean ->
        view.setActive(active)
      }

      // Each call forwards to the view instance it targets, and whatever the view method returns
      // becomes the promise's value.
      AsyncFunction("addCorner") { view: RoomScanView ->
        view.addCorner()
      }

      AsyncFunction("undoCorner") { view: RoomScanView ->
        view.undoCorner()
      }

      AsyncFunction("finishRoom") { view: RoomScanView ->
        view.finishRoom()
      }

      AsyncFunction("discardLastRoom") { view: RoomScanView ->
        view.discardLastRoom()
      }

      AsyncFunction("reset") { view: RoomScanView ->
        view.reset()
      }
    }
  }

  // checkAvailability can report a transient state for a while; retry up to 25 times,
  // 200 ms apart, before resolving with whatever it reports.
  private fun resolveAvailability(context: Context, attempt: Int, promise: Promise) {
    val availability = try {
      ArCoreApk.getInstance().checkAvailability(context)
    } catch (error: Throwable) {
      promise.resolve(unsupported(error.message ?: "Couldn't check whether this phone supports AR."))
      return
    }

    // Attempts 0 through 24 reschedule, so a check that stays transient ends after about 5
    // seconds, when attempt 25 falls through to the when below; a transient value there matches no
    // branch and resolves as unsupported.
    if (availability.isTransient && attempt < 25) {
      // Posting to the main looper keeps every retry on the main thread, matching the queue the
      // function starts on.
      Handler(Looper.getMainLooper()).postDelayed(
        { resolveAvailability(context, attempt + 1, promise) },
        200L,
      )
      return
    }

    val result = when (availability) {
      ArCoreApk.Availability.SUPPORTED_INSTALLED ->
          mapOf("engine" to "arCoreCorners", "lidar" to false, "needsArInstall" to false)
      // Capable phones whose ARCore is missing or outdated report needsArInstall true, so the
      // caller knows an install is needed first.
      ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD,
      ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED ->
          mapOf("engine" to "arCoreCorners", "lidar" to false, "needsArInstall" to true)
      else -> unsupported(
          "This phone doesn't support Google Play Services for AR, so it can't scan rooms."
      )
    }
    promise.resolve(result)
  }

  /**
   * Keeps the engine, lidar and needsArInstall keys of the supported maps and adds a reason.
   */
  private fun unsupported(reason: String) = mapOf(
      "engine" to "none",
      "lidar" to false,
      "needsArInstall" to false,
      "unsupportedReason" to reason,
  )
}
