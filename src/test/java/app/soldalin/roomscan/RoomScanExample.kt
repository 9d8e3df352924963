package app.soldalin.roomscan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Plane
import com.google.ar.core.SimulatedPhone
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Expo app's part: loads the module, shows its scanner on a simulated phone and walks
 * through every job, printing what comes back. Run it alone with mvn -B test -Dtest=RoomScanExample.
 */
@RunWith(RobolectricTestRunner::class)
class RoomScanExample {
  /**
   * idleFor moves the main looper's fake clock forward and runs any tasks that fall due, such as
   * delayed look-ups.
   */
  private val looper = shadowOf(Looper.getMainLooper())

  @Test
  fun run() {
    // A phone with a camera, the AR service installed and camera access granted.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = ArCoreApk.PACKAGE })
    SimulatedPhone.reset()
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, 0f, 8f, 8f))

    val appContext = AppContext(activity, activity) { _, name, payload -> println("  $name $payload") }
    val module = RoomScanModule().apply { this.appContext = appContext }
    val definition = module.definition()
    println("module ${definition.name}")
    for (function in listOf("getCapabilitiesAsync", "requestArInstallAsync")) {
      val promise = HostPromise()
      definition.call(function, promise)
      // Polls in 200 ms steps, because an answer may wait on a delayed look-up.
      while (!promise.settled) looper.idleFor(Duration.ofMillis(200))
      println("$function: $promise")
    }

    // The app shows the scanner and switches it on; the GL thread's part is played below.
    val views = definition.view!!
    val view = views.createView(activity, appContext) as RoomScanView
    activity.setContentView(view)
    views.setProp(view, "active", true)
    view.onSurfaceCreated(null, null)
    view.onSurfaceChanged(null, 1080, 1920)

    fun call(function: String) {
      val promise = HostPromise()
      views.call(view, function, promise)
      println("$function: $promise")
    }

    // Held 1.4 m above the floor, the phone turns so the reticle rests on each point in turn.
    fun aimAt(x: Float, y: Float, z: Float) {
      // The eye sits off the origin, so each corner is seen from a slant rather than straight
      // down.
      SimulatedPhone.eye = floatArrayOf(0.3f, 1.4f, 0.5f)
      SimulatedPhone.target = floatArrayOf(x, y, z)
      // A 120 ms gap lets each frame's status through the throttle that statusIsThrottled
      // exercises.
      looper.idleFor(Duration.ofMillis(120))
      view.onDrawFrame(null)
      looper.idle()
    }

    // Four corners given as (x, z) on the floor.
    val room = listOf(floatArrayOf(-1.8f, -0.7f), floatArrayOf(2.1f, -0.9f), floatArrayOf(2.4f, -3.6f), floatArrayOf(-1.5f, -3.9f))
    for ((index, corner) in room.withIndex()) {
      // Halfway along the next wall first, so the live wall length shows.
      if (index > 0) aimAt((corner[0] + room[index - 1][0]) / 2, 0f, (corner[1] + room[index - 1][1]) / 2)
      aimAt(corner[0], 0f, corner[1])
      call("addCorner")
    }
    // Takes back the fourth corner, then places it again.
    call("undoCorner")
    aimAt(room[3][0], 0f, room[3][1])
    call("addCorner")
    // The reticle is 0.1 m from the first corner, close enough to count as near it.
    aimAt(room[0][0] + 0.1f, 0f, room[0][1])
    call("finishRoom")
    // This point is above the eye, so addCorner is refused with ERR_NOT_AIMING_AT_FLOOR.
    aimAt(0f, 3f, -1f)
    call("addCorner")
    call("discardLastRoom")
    call("reset")

    println("app to the background and back")
    definition.activityEntersBackground()
    definition.activityEntersForeground()
    // A frame after returning shows whether the session came back.
    aimAt(0f, 0f, -2f)
    (view.parent as ViewGroup).removeView(view)
    println("view detached")
  }
}
