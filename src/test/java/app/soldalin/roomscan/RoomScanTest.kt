/*
 * Drives the module through its definition and view manager, as the host app would, on Robolectric
 * with the simulated phone. Before each test, phone() resets the singleton phone, adds one 10 m
 * floor plane at height 0, grants camera access, and sets the camera feature and the AR service.
 * start creates and attaches the view, switches it on and plays the GL thread's surface callbacks.
 * frame then aims the phone, advances the main looper's clock and draws, so status events land in
 * events. Async functions settle through the looper in call; viewCall reads view functions'
 * answers at once.
 */
package app.soldalin.roomscan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Plane
import com.google.ar.core.SimulatedPhone
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the module as the Expo app does: through its definition, on the simulated phone. */
@RunWith(RobolectricTestRunner::class)
class RoomScanTest {
  private val looper = shadowOf(Looper.getMainLooper())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val packages = shadowOf(activity.packageManager)
  /**
   * Every event in arrival order; statuses and errors filter it.
   */
  private val events = ArrayList<Pair<String, Map<*, *>>>()
  /**
   * Each payload is taken to be a map.
   */
  private val appContext = AppContext(activity, activity) { _, name, payload -> events.add(name to payload as Map<*, *>) }
  private val definition = RoomScanModule().also { it.appContext = appContext }.definition()
  private val views = definition.view!!
  /**
   * Set by start, which each test must call before frame or viewCall.
   */
  private lateinit var view: RoomScanView

  @Before
  fun phone() {
    // SimulatedPhone is a singleton, so its planes and the AR service's look-up and install memory
    // would otherwise carry over between tests.
    SimulatedPhone.reset()
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, 0f, 10f, 10f))
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    installArService()
  }

  private fun installArService() = packages.installPackage(PackageInfo().apply { packageName = ArCoreApk.PACKAGE })

  /**
   * Runs up to 30 steps of 200 ms, 6 s of looper time, and stops once settled; an unsettled
   * promise comes back as is.
   */
  private fun call(function: String) =
    HostPromise().also { promise ->
      definition.call(function, promise)
      repeat(30) { if (!promise.settled) looper.idleFor(Duration.ofMillis(200)) }
    }

  /**
   * No looper time passes; the answer is read straight from the promise.
   */
  private fun viewCall(function: String) = HostPromise().also { views.call(view, function, it) }

  private fun start() {
    view = views.createView(activity, appContext) as RoomScanView
    activity.setContentView(view)
    views.setProp(view, "active", true)
    view.onSurfaceCreated(null, null)
    view.onSurfaceChanged(null, 1080, 1920)
  }

  /** Points the phone, held at [eye], at (x, y, z) and draws one frame [gapMs] after the last. */
  private fun frame(x: Float, y: Float, z: Float, gapMs: Long = 120, eye: FloatArray = floatArrayOf(0f, 1.4f, 0f)) {
    // The default eye is 1.4 m up at the origin.
    SimulatedPhone.eye = eye
    SimulatedPhone.target = floatArrayOf(x, y, z)
    // The clock moves by gapMs before drawing, which is what the status throttle measures.
    looper.idleFor(Duration.ofMillis(gapMs))
    view.onDrawFrame(null)
    // Runs whatever the frame posted to the main thread.
    looper.idle()
  }

  /** Adds a corner at each (x, z) pair on the floor; gives the last answer. */
  private fun addCorners(vararg points: Float) =
    points.toList().chunked(2).map { (x, z) ->
      frame(x, 0f, z)
      // Each pair gets its own frame first, so the reticle rests on that point when the corner is
      // added.
      viewCall("addCorner")
    }.last()

  private fun statuses() = events.filter { it.first == "onStatus" }.map { it.second }

  private fun errors() = events.filter { it.first == "onError" }.map { it.second["kind"] }

  /**
   * Each corner's x is world x, and its y holds world z.
   */
  @Suppress("UNCHECKED_CAST")
  private fun finishedCorners() = (viewCall("finishRoom").value as Map<String, List<Map<String, Double>>>)["corners"]!!

  @Test
  fun capabilitiesFollowTheArService() {
    assertEquals(mapOf("engine" to "arCoreCorners", "lidar" to false, "needsArInstall" to false), call("getCapabilitiesAsync").value)

    // Without the service the first answer is transient: it is asked again 200 ms later, and again.
    packages.deletePackage(ArCoreApk.PACKAGE)
    // The check at 0 ms starts a 300 ms look-up, the retry at 200 ms still gets a transient
    // answer, and the retry at 400 ms sees it done. So 399 ms leaves the promise open and 1 ms
    // more settles it.
    val promise = HostPromise()
    definition.call("getCapabilitiesAsync", promise)
    looper.idleFor(Duration.ofMillis(399))
    assertFalse(promise.settled)
    looper.idleFor(Duration.ofMillis(1))
    assertEquals(mapOf("engine" to "arCoreCorners", "lidar" to false, "needsArInstall" to true), promise.value)
  }

  @Test
  fun capabilitiesWithoutArAreUnsupported() {
    // Without a camera the device counts as not capable, giving engine none.
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    val notCapable = call("getCapabilitiesAsync").value as Map<*, *>
    assertEquals("none", notCapable["engine"])
    assertTrue((notCapable["unsupportedReason"] as String).contains("doesn't support"))

    // With no React context, the answer is a wait message rather than a check.
    appContext.reactContext = null
    assertEquals("The app is still starting. Try again in a moment.", (call("getCapabilitiesAsync").value as Map<*, *>)["unsupportedReason"])
  }

  @Test
  fun installAnswersEveryOutcome() {
    assertEquals("installed", call("requestArInstallAsync").value)
    packages.deletePackage(ArCoreApk.PACKAGE)
    // The first request while the service is missing asks for the install; the second is read as
    // the user declining.
    assertEquals("requested", call("requestArInstallAsync").value)
    assertEquals("declined", call("requestArInstallAsync").value)
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    // Both a device without a camera and a missing activity answer unsupported.
    assertEquals("unsupported", call("requestArInstallAsync").value)
    appContext.currentActivity = null
    assertEquals("unsupported", call("requestArInstallAsync").value)
  }

  @Test
  fun backgroundPausesAndForegroundResumesOnlyActiveViews() {
    start()
    definition.activityEntersBackground()
    // While backgrounded, a frame sends no status.
    frame(0f, 0f, -2f)
    assertTrue(statuses().isEmpty())
    definition.activityEntersForeground()
    frame(0f, 0f, -2f)
    assertEquals(1, statuses().size)

    // A view switched off is not resumed by coming to the foreground.
    views.setProp(view, "active", false)
    definition.activityEntersBackground()
    definition.activityEntersForeground()
    frame(0f, 0f, -2.5f)
    assertEquals(1, statuses().size)
  }

  @Test
  fun startMakesASessionAndDetachEndsIt() {
    start()
    assertTrue(view.getChildAt(0) is GLSurfaceView)
    frame(0f, 0f, -2f)
    // The status counts sessions; this is the first.
    assertEquals(1, statuses().last()["session"])

    (view.parent as ViewGroup).removeView(view)
    frame(0f, 0f, -2.5f)
    assertEquals(1, statuses().size)
    activity.setContentView(view)
    frame(0f, 0f, -2f)
    assertEquals(2, statuses().last()["session"])
    assertTrue(errors().isEmpty())
  }

  @Test
  fun startFailuresAreReported() {
    // Three failures in a row: camera held by another app, AR service missing, permission denied.
    // cameraTaken stays set for the later starts.
    SimulatedPhone.cameraTaken = true
    start()
    packages.deletePackage(ArCoreApk.PACKAGE)
    start()
    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    start()
    // Lets the posted error events arrive.
    looper.idle()
    assertEquals(listOf("cameraUnavailable", "arUnavailable", "permissionDenied"), errors())
  }

  @Test
  fun framesReportTrackingAndTheFloor() {
    start()
    frame(1f, 0f, -2f)
    val status = statuses().last()
    assertEquals("tracking", status["tracking"])
    assertEquals(true, status["floorFound"])
    assertEquals(true, status["aimingAtFloor"])

    // Without tracking, the camera reports PAUSED; the status says limited and offers no reticle.
    SimulatedPhone.tracking = false
    frame(1f, 0f, -2f)
    assertEquals("limited", statuses().last()["tracking"])
    assertEquals(false, statuses().last()["aimingAtFloor"])
  }

  @Test
  fun floorIsTheLowestPlaneWellUnderThePhoneAndStaysOnceMarking() {
    // A plane only 0.4 m below the phone isn't taken as the floor.
    SimulatedPhone.planes[0] = Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, 1f, 10f, 10f)
    start()
    frame(0f, 0f, -1.4f)
    assertEquals(false, statuses().last()["floorFound"])

    // Looking 45 degrees down from 1.4 m, the ray meets a floor at -0.3 m 1.7 m ahead.
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, 0f, 10f, 10f))
    // The lowest plane, -0.3 m, becomes the floor. Aiming from (0, 1.4, 0) at (0, 0, -1.4) is 45
    // degrees down, so the ray drops 1.7 m and lands at z = -1.7.
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, -0.3f, 10f, 10f))
    addCorners(0f, -1.4f)
    // Added after marking started: the floor stays at -0.3 m, so aiming at (1.4, 0) lands at x =
    // 1.7.
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, -0.6f, 10f, 10f))
    addCorners(0f, -1.4f, 1.4f, 0f)
    val corners = finishedCorners()
    assertEquals(-1.7, corners[0]["y"]!!, 1e-3)
    assertEquals(-1.7, corners[1]["y"]!!, 1e-3)
    assertEquals(1.7, corners[2]["x"]!!, 1e-3)
  }

  @Test
  fun addCornerTakesTheReticle() {
    start()
    // addCorner answers with the corner count.
    assertEquals(1, addCorners(1f, -2f).value)
    assertEquals(2, addCorners(-1f, -3f).value)
  }

  @Test
  fun noReticleLookingLevelUpOrTooFar() {
    start()
    // Level, upward, and nearly level: the last descends 0.1 m over 20 m, so it would meet the
    // floor 280 m ahead.
    for (target in listOf(floatArrayOf(0f, 1.4f, -2f), floatArrayOf(0f, 3f, -2f), floatArrayOf(0f, 1.3f, -20f))) {
      frame(target[0], target[1], target[2])
      assertEquals(false, statuses().last()["aimingAtFloor"])
      assertEquals("ERR_NOT_AIMING_AT_FLOOR", viewCall("addCorner").code)
    }
  }

  @Test
  fun undoCornerRemovesTheLast() {
    start()
    addCorners(1f, -2f, -1f, -2f)
    assertEquals(1, viewCall("undoCorner").value)
    // Undoing with no corners stays at 0.
    assertEquals(0, viewCall("undoCorner").value)
    assertEquals(0, viewCall("undoCorner").value)
  }

  @Test
  fun finishRoomKeepsTheRoom() {
    start()
    addCorners(1f, -2f, -1f, -2f)
    // Two corners aren't enough for a room; three are.
    assertEquals("ERR_TOO_FEW_CORNERS", viewCall("finishRoom").code)
    addCorners(-1f, -4f)
    val corners = finishedCorners()
    // Rounded to 3 decimals, to hide float error.
    assertEquals(listOf(1.0, -1.0, -1.0), corners.map { Math.round(it["x"]!! * 1000) / 1000.0 })
    assertEquals(listOf(-2.0, -2.0, -4.0), corners.map { Math.round(it["y"]!! * 1000) / 1000.0 })
    frame(0f, 0f, -3f)
    // A finished room is kept, and the next one starts with no corners.
    assertEquals(1, statuses().last()["roomsCaptured"])
    assertEquals(0, statuses().last()["cornerCount"])
  }

  @Test
  fun discardLastRoomKeepsCurrentCorners() {
    start()
    addCorners(1f, -2f, -1f, -2f, -1f, -4f)
    viewCall("finishRoom")
    addCorners(2f, -2f)
    // Answers the rooms left, while the one corner in progress stays.
    assertEquals(0, viewCall("discardLastRoom").value)
    frame(0f, 0f, -3f)
    assertEquals(0, statuses().last()["roomsCaptured"])
    assertEquals(1, statuses().last()["cornerCount"])
  }

  @Test
  fun resetClearsAndChoosesTheFloorAgain() {
    start()
    addCorners(0f, -1.4f)
    SimulatedPhone.planes.add(Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, -0.3f, 10f, 10f))
    // After reset, the new -0.3 m plane is chosen, so (0, -1.4) lands at z = -1.7.
    viewCall("reset")
    frame(0f, 0f, -1.4f)
    assertEquals(0, statuses().last()["cornerCount"])
    addCorners(0f, -1.4f, 1f, -1.4f, 1.4f, 0f)
    assertEquals(-1.7, finishedCorners()[0]["y"]!!, 1e-3)
  }

  @Test
  fun statusCarriesTheLiveWallAndClosesNearTheFirstCorner() {
    start()
    addCorners(0f, -2f, 2f, -2f)
    frame(0.1f, 0f, -2f)
    // The last corner is (2, -2) and the reticle sits at (0.1, -2), so the live wall measures 1.9
    // m.
    assertEquals(1.9, statuses().last()["liveLengthM"] as Double, 1e-3)
    assertEquals(false, statuses().last()["nearFirstCorner"])
    addCorners(2f, -4f)
    frame(0.2f, 0f, -2.1f)
    // The reticle is hypot(0.2, 0.1) ≈ 0.224 m from the first corner, which counts as near; 0.3 m
    // at the next frame doesn't.
    assertEquals(true, statuses().last()["nearFirstCorner"])
    frame(0.3f, 0f, -2f)
    assertEquals(false, statuses().last()["nearFirstCorner"])
  }

  @Test
  fun statusIsThrottled() {
    start()
    frame(0f, 0f, -2f)
    // 50 ms after the last status nothing is sent; at 110 ms a status goes out.
    frame(0f, 0f, -2.1f, gapMs = 50)
    assertEquals(1, statuses().size)
    frame(0f, 0f, -2.2f, gapMs = 60)
    assertEquals(2, statuses().size)
    // Aiming up changes aimingAtFloor: 20 ms after the last status is still too soon, but 40 ms is
    // enough.
    frame(0f, 3f, -2f, gapMs = 20)
    assertEquals(2, statuses().size)
    frame(0f, 3f, -2f, gapMs = 20)
    assertEquals(3, statuses().size)
  }
}
