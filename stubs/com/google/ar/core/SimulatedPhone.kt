// Stand-in for ARCore, the phone's AR service and camera: it is not served by the registries here
// and needs the device. It answers from SimulatedPhone, which the example and the tests set.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException

/** The phone in the user's hand: where its camera is, what it sees, and its AR service's state. */
object SimulatedPhone {
  /** The camera's position and the point it looks at, in world metres with y up. */
  lateinit var eye: FloatArray
  lateinit var target: FloatArray
  var tracking = true
  val planes = ArrayList<Plane>()

  /** Another app holds the camera. */
  var cameraTaken = false

  internal var lookup = Lookup.NOT_STARTED
  internal var installRequested = false

  internal enum class Lookup { NOT_STARTED, RUNNING, DONE }

  init {
    reset()
  }

  /** A fresh phone held 1.4 m up, looking ahead, without the AR service's memory of earlier calls. */
  fun reset() {
    eye = floatArrayOf(0f, 1.4f, 0f)
    target = floatArrayOf(0f, 0f, -1f)
    tracking = true
    planes.clear()
    cameraTaken = false
    lookup = Lookup.NOT_STARTED
    installRequested = false
  }
}

class ArCoreApk private constructor() {
  enum class Availability(val isTransient: Boolean = false) {
    UNKNOWN_CHECKING(true),
    UNSUPPORTED_DEVICE_NOT_CAPABLE,
    SUPPORTED_NOT_INSTALLED,
    SUPPORTED_APK_TOO_OLD,
    SUPPORTED_INSTALLED,
  }

  enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

  fun checkAvailability(context: Context): Availability {
    val phone = SimulatedPhone
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
    }
    if (isInstalled(context)) return Availability.SUPPORTED_INSTALLED
    if (phone.lookup == SimulatedPhone.Lookup.DONE) return Availability.SUPPORTED_NOT_INSTALLED
    // Without the service, the first answer comes from a look-up that settles a moment later.
    if (phone.lookup == SimulatedPhone.Lookup.NOT_STARTED) {
      phone.lookup = SimulatedPhone.Lookup.RUNNING
      Handler(Looper.getMainLooper()).postDelayed({ phone.lookup = SimulatedPhone.Lookup.DONE }, LOOKUP_MS)
    }
    return Availability.UNKNOWN_CHECKING
  }

  /**
   * userRequestedInstall is ignored here. In ARCore, true shows the install prompt again even
   * after the user declined.
   */
  fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus {
    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      throw UnavailableDeviceNotCompatibleException()
    }
    if (isInstalled(activity)) return InstallStatus.INSTALLED
    // Asked again while the service is still missing: the user turned the install down.
    if (SimulatedPhone.installRequested) throw UnavailableUserDeclinedInstallationException()
    SimulatedPhone.installRequested = true
    return InstallStatus.INSTALL_REQUESTED
  }

  companion object {
    const val PACKAGE = "com.google.ar.core"
    private const val LOOKUP_MS = 300L
    private val instance = ArCoreApk()

    @JvmStatic fun getInstance() = instance

    internal fun isInstalled(context: Context) =
      try {
        context.packageManager.getPackageInfo(PACKAGE, 0)
        true
      } catch (_: PackageManager.NameNotFoundException) {
        false
      }
  }
}
