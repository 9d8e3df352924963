/*
 * An Expo native view that runs an ARCore session, draws the camera feed with an OpenGL floor-plan
 * overlay on top, and lets callers trace room outlines on the floor. The lifecycle calls
 * (setActive, host pause and resume, window attach and detach) drive start and pause, which create
 * the session and GL surface lazily. On the GL thread, onDrawFrame picks a floor height, casts the
 * screen-centre ray onto it to get the reticle, and draws planes, walls and corners. The marking
 * methods share corners, completedRooms, floorY and reticle with that loop under lock. Status and
 * errors go back to JavaScript as events posted to the UI thread.
 */
package app.soldalin.roomscan

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import android.view.Surface
import android.widget.LinearLayout
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.Collections
import java.util.WeakHashMap
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
class RoomScanView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  GLSurfaceView.Renderer {
  override val shouldUseAndroidLayout = true

  private val onStatus by EventDispatcher<Map<String, Any>>()
  private val onError by EventDispatcher<Map<String, Any>>()

  /**
   * The view runs only while the caller wants it active and the host is not paused; start checks
   * both flags.
   */
  private var active = false
  private var hostPaused = false
  /**
   * Volatile because onDrawFrame reads it on the GL thread while lifecycle calls replace it.
   */
  @Volatile private var session: Session? = null
  private var glView: GLSurfaceView? = null
  private val renderer = ArRenderer()

  /** Bumped on every new session. */
  private var sessionNumber = 0

  /** World Y of the lowest floor plane, fixed once marking starts. */
  private var floorY: Float? = null

  /** Where the ray through the screen centre meets the floor, refreshed each frame. */
  private var reticle: FloatArray? = null

  /** Committed polygon corners, as (x, z) world coordinates. Guarded by [lock]. */
  private val corners = ArrayList<FloatArray>()

  /** Rooms already closed out this session, as (x, z) corner lists. */
  private val completedRooms = ArrayList<List<FloatArray>>()

  /**
   * Holds "starting", "limited" or "tracking"; guarded by lock and sent in every status payload.
   */
  private var tracking: String = "starting"
  private var lastStatusKey = ""
  private var lastStatusAt = 0L

  private val lock = Any()
  /**
   * Cleared when a new GL surface or session appears, so the next frame passes the renderer's
   * texture to the session again.
   */
  @Volatile private var cameraTextureBound = false
  @Volatile private var surfaceWidth = 0
  @Volatile private var surfaceHeight = 0
  /**
   * Set whenever the surface size or session changes; the next frame with a non-zero size consumes
   * it.
   */
  @Volatile private var displayGeometryDirty = true

  // Scratch matrices for the draw loop, allocated once.
  private val projection = FloatArray(16)
  private val viewMatrix = FloatArray(16)
  private val viewProjection = FloatArray(16)
  private val inverse = FloatArray(16)
  private val nearPoint = FloatArray(4)
  private val farPoint = FloatArray(4)

  init {
    setBackgroundColor(Color.BLACK)
    // The weak set lets forEachLive reach views without keeping detached ones alive.
    synchronized(live) { live.add(this) }
  }

  // ---- Lifecycle --------------------------------------------------------

  fun setActive(value: Boolean) {
    active = value
    if (value) start() else pause()
  }

  fun onHostPause() {
    hostPaused = true
    pause()
  }

  fun onHostResume() {
    hostPaused = false
    if (active) start()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (active) start()
  }

  override fun onDetachedFromWindow() {
    pause()
    // Closing here means the next start builds a fresh session, which also clears all marking
    // state.
    runCatching { session?.close() }
    session = null
    super.onDetachedFromWindow()
  }

  private fun start() {
    if (!active || hostPaused) return

    val granted = context.checkSelfPermission(Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED
    if (!granted) {
      emitError("permissionDenied", "Allow camera access to scan rooms.")
      return
    }

    try {
      // The session is resumed before the GL view, so early frames find it running; frames that
      // arrive while it is paused throw SessionPausedException, which onDrawFrame ignores.
      val current = session ?: createSession()
      ensureGlView()
      current.resume()
      glView?.onResume()
      // Clearing the last message lets the same error be reported again after a successful start.
      lastErrorMessage = null
    } catch (_: UnavailableArcoreNotInstalledException) {
      emitError("arUnavailable", "Install Google Play Services for AR to scan rooms.")
    } catch (_: UnavailableApkTooOldException) {
      emitError("arUnavailable", "Update Google Play Services for AR to scan rooms.")
    } catch (exception: UnavailableException) {
      emitError("arUnavailable", exception.message ?: "AR isn't available on this phone.")
    } catch (_: CameraNotAvailableException) {
      emitError("cameraUnavailable", "Another app is using the camera. Close it and try again.")
    } catch (throwable: Throwable) {
      emitError("unknown", throwable.message ?: "The scanner couldn't start.")
    }
  }

  private fun pause() {
    // runCatching keeps pause harmless before the view or session exists.
    runCatching { glView?.onPause() }
    runCatching { session?.pause() }
  }

  private fun createSession(): Session {
    val newSession = Session(appContext.currentActivity ?: context)
    val config =
      Config(newSession).apply {
        planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
        // With LATEST_CAMERA_IMAGE, update() does not block waiting for a new camera frame.
        updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        focusMode = Config.FocusMode.AUTO
        lightEstimationMode = Config.LightEstimationMode.DISABLED
      }
    newSession.configure(config)
    // A new session starts with no floor, corners or rooms; the bumped number changes the status
    // key, so JavaScript sees the switch.
    synchronized(lock) {
      corners.clear()
      completedRooms.clear()
      floorY = null
      reticle = null
      tracking = "starting"
      sessionNumber += 1
    }
    // Forces the next frame to bind the camera texture and set display geometry on the new
    // session.
    cameraTextureBound = false
    displayGeometryDirty = true
    session = newSession
    return newSession
  }

  private fun ensureGlView() {
    if (glView != null) return

    val surface =
      GLSurfaceView(context).apply {
        // Keeping the context avoids recreating GL resources; if it is lost anyway,
        // onSurfaceCreated clears cameraTextureBound.
        preserveEGLContextOnPause = true
        setEGLContextClientVersion(2)
        // RGBA at 8 bits per channel, a 16-bit depth buffer, no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(this@RoomScanView)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
      }
    addView(
      surface,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
    )
    glView = surface
  }

  // ---- Marking ----------------------------------------------------------

  /** Drops a corner at the point the reticle is resting on. Returns the new count. */
  fun addCorner(): Int =
    synchronized(lock) {
      // A null reticle means no floor is fixed or the centre ray misses it; only x and z are
      // stored because every corner lies at floorY.
      val target = reticle ?: throw NotAimingAtFloorException()
      corners.add(floatArrayOf(target[0], target[2]))
      corners.size
    }

  fun undoCorner(): Int =
    synchronized(lock) {
      // Undo on an empty list does nothing and returns 0.
      if (corners.isNotEmpty()) corners.removeAt(corners.size - 1)
      corners.size
    }

  fun finishRoom(): Map<String, Any> =
    synchronized(lock) {
      if (corners.size < 3) throw TooFewCornersException()
      // The copies detach the room from later edits; the returned "y" key carries world z, for
      // example corner (1.2, -0.4) becomes x 1.2, y -0.4.
      val finished = corners.map { it.copyOf() }
      completedRooms.add(finished)
      corners.clear()
      mapOf<String, Any>(
        "corners" to finished.map { mapOf("x" to it[0].toDouble(), "y" to it[1].toDouble()) },
      )
    }

  fun discardLastRoom(): Int =
    synchronized(lock) {
      if (completedRooms.isNotEmpty()) completedRooms.removeAt(completedRooms.size - 1)
      completedRooms.size
    }

  /**
   * Clearing floorY lets the next tracked frame choose the floor again; reticle and sessionNumber
   * are left as they are.
   */
  fun reset() {
    synchronized(lock) {
      corners.clear()
      completedRooms.clear()
      floorY = null
    }
  }

  // ---- Rendering --------------------------------------------------------

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    // A new GL context gives a new camera texture id, which must be rebound.
    renderer.onSurfaceCreated()
    cameraTextureBound = false
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    renderer.onSurfaceChanged(width, height)
    surfaceWidth = width
    surfaceHeight = height
    displayGeometryDirty = true
  }

  override fun onDrawFrame(gl: GL10?) {
    // Clearing before the session check keeps the surface blank when there is no session.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    val current = session ?: return

    try {
      if (displayGeometryDirty && surfaceWidth > 0 && surfaceHeight > 0) {
        val rotation = display?.rotation ?: Surface.ROTATION_0
        current.setDisplayGeometry(rotation, surfaceWidth, surfaceHeight)
        displayGeometryDirty = false
      }
      if (!cameraTextureBound) {
        current.setCameraTextureName(renderer.cameraTextureId)
        cameraTextureBound = true
      }

      val frame = current.update()
      val camera = frame.camera
      renderer.drawBackground(frame)

      // Without tracking the reticle is dropped, so addCorner throws until tracking returns.
      if (camera.trackingState != TrackingState.TRACKING) {
        synchronized(lock) {
          reticle = null
          tracking = "limited"
        }
        publishStatus()
        return
      }

      // Near plane 0.05 m, far plane 100 m.
      camera.getProjectionMatrix(projection, 0, 0.05f, 100f)
      camera.getViewMatrix(viewMatrix, 0)
      // Example: phone at y 1.4 with a table at 0.9 gives 0.5, not over 0.5, so the table is
      // skipped; a floor at 0.0 gives 1.4 and counts.
      val cameraHeight = camera.pose.ty()

      // Only planes more than MIN_PHONE_HEIGHT_M below the phone count as floors.
      val floors =
        current.getAllTrackables(Plane::class.java).filter { plane ->
          plane.trackingState == TrackingState.TRACKING &&
            plane.subsumedBy == null &&
            plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
            cameraHeight - plane.centerPose.ty() > MIN_PHONE_HEIGHT_M
        }

      val (floor, cornerList, roomList) = synchronized(lock) {
        tracking = "tracking"
        // The floor height follows the lowest plane only while nothing is marked, then stays fixed
        // so committed corners keep a consistent height.
        if (corners.isEmpty() && completedRooms.isEmpty()) {
          floors.minByOrNull { it.centerPose.ty() }?.let { floorY = it.centerPose.ty() }
        }
        // List copies let drawing run outside the lock.
        Triple(floorY, corners.toList(), completedRooms.toList())
      }

      val aim = floor?.let { centreRayOnFloor(it) }
      // Written under lock because addCorner reads it from the caller's thread.
      synchronized(lock) { reticle = aim }

      renderer.beginOverlays(projection, viewMatrix)
      renderer.drawPlanes(floors, PLANE_COLOR)

      if (floor != null) {
        for (room in roomList) {
          // Finished rooms draw closed; the room in progress draws open.
          renderer.drawPath(room, floor, closed = true, WALL_HALF_WIDTH, DONE_COLOR)
        }
        renderer.drawPath(cornerList, floor, closed = false, WALL_HALF_WIDTH, WALL_COLOR)

        // Rubber band from the last corner to the reticle.
        if (aim != null && cornerList.isNotEmpty()) {
          val last = cornerList.last()
          renderer.drawSegment(last, floatArrayOf(aim[0], aim[2]), floor, PREVIEW_HALF_WIDTH, PREVIEW_COLOR)
        }
        renderer.drawCorners(cornerList, floor, CORNER_COLOR)
      }

      aim?.let { renderer.drawReticle(it, RETICLE_COLOR) }
      renderer.endOverlays()

      publishStatus()
    } catch (_: SessionPausedException) {
      // Thrown while the session is paused; ignored.
    } catch (_: CameraNotAvailableException) {
      // Any other failure is reported as an event; emitError drops repeats of the same message.
      emitError("cameraUnavailable", "The camera stopped. Close other camera apps and reopen the scanner.")
    } catch (throwable: Throwable) {
      emitError("unknown", throwable.message ?: "The scanner hit a problem.")
    }
  }

  /** Where the centre of the current view meets the floor plane, in world space. */
  private fun centreRayOnFloor(floor: Float): FloatArray? {
    // Unprojects the centre of the screen at the near and far clip planes to get a world-space
    // ray.
    Matrix.multiplyMM(viewProjection, 0, projection, 0, viewMatrix, 0)
    if (!Matrix.invertM(inverse, 0, viewProjection, 0)) return null

    Matrix.multiplyMV(nearPoint, 0, inverse, 0, NDC_NEAR, 0)
    Matrix.multiplyMV(farPoint, 0, inverse, 0, NDC_FAR, 0)
    // A zero w would make the perspective divide below undefined.
    if (nearPoint[3] == 0f || farPoint[3] == 0f) return null

    val nx = nearPoint[0] / nearPoint[3]
    val ny = nearPoint[1] / nearPoint[3]
    val nz = nearPoint[2] / nearPoint[3]
    val fx = farPoint[0] / farPoint[3]
    val fy = farPoint[1] / farPoint[3]
    val fz = farPoint[2] / farPoint[3]

    val dy = fy - ny
    // The ray must fall by more than 1e-4 from near to far point, otherwise it runs level or
    // upward.
    if (dy > -1e-4f) return null // pointing level or up — no floor hit
    // Example: near point at y 1.4, far point at y -98.6, floor 0 gives dy -100 and t 0.014, the
    // fraction of the way from the near point to the far one.
    val t = (floor - ny) / dy
    if (t <= 0f) return null // the floor is behind you

    val hitX = nx + (fx - nx) * t
    val hitZ = nz + (fz - nz) * t

    // Ignore hits implausibly far away rather than plotting them.
    if (hypot((hitX - nx).toDouble(), (hitZ - nz).toDouble()) > MAX_REACH_M) return null
    return floatArrayOf(hitX, floor, hitZ)
  }

  // ---- Status / errors --------------------------------------------------

  @Volatile private var lastErrorMessage: String? = null

  /**
   * Only onDrawFrame calls this, so lastStatusKey and lastStatusAt are touched by the GL thread
   * alone.
   */
  private fun publishStatus() {
    val payload = HashMap<String, Any>()
    synchronized(lock) {
      payload["tracking"] = tracking
      payload["floorFound"] = floorY != null
      payload["aimingAtFloor"] = reticle != null
      payload["cornerCount"] = corners.size
      payload["roomsCaptured"] = completedRooms.size
      payload["session"] = sessionNumber

      val aim = reticle
      var nearFirstCorner = false
      if (aim != null && corners.isNotEmpty()) {
        val last = corners.last()
        // Length of the wall that would be added: horizontal distance from the last corner to the
        // reticle, in metres.
        payload["liveLengthM"] = hypot((aim[0] - last[0]).toDouble(), (aim[2] - last[1]).toDouble())
        // Closing a room needs three corners, so the near-start hint only appears from the third
        // corner on.
        if (corners.size >= 3) {
          val first = corners.first()
          nearFirstCorner = hypot((aim[0] - first[0]).toDouble(), (aim[2] - first[1]).toDouble()) < CLOSE_TO_START_M
        }
      }
      payload["nearFirstCorner"] = nearFirstCorner
    }

    // Throttle what crosses the bridge: an unchanged status at most every
    // STATUS_INTERVAL_MS, a changed one at most every MIN_STATUS_GAP_MS.
    val key = listOf(
      "tracking", "floorFound", "aimingAtFloor", "cornerCount",
      "roomsCaptured", "nearFirstCorner", "session",
    ).joinToString("|") { payload[it].toString() }
    val now = SystemClock.uptimeMillis()
    if (key == lastStatusKey && now - lastStatusAt < STATUS_INTERVAL_MS) return
    if (key != lastStatusKey && now - lastStatusAt < MIN_STATUS_GAP_MS) return
    lastStatusKey = key
    lastStatusAt = now

    // Posted because event dispatchers must run on the UI thread, not the GL thread.
    post { onStatus(payload) }
  }

  private fun emitError(kind: String, message: String) {
    // Only the message is compared, so the same text under a different kind is suppressed too.
    if (message == lastErrorMessage) return
    lastErrorMessage = message
    post { onError(mapOf("kind" to kind, "message" to message)) }
  }

  companion object {
    /** Live views, held weakly. */
    private val live = Collections.newSetFromMap(WeakHashMap<RoomScanView, Boolean>())

    fun forEachLive(block: (RoomScanView) -> Unit) {
      // The snapshot lets the block run without holding the set's lock.
      val snapshot = synchronized(live) { live.toList() }
      snapshot.forEach(block)
    }

    // Near and far points of the centre ray in normalized device coordinates.
    private val NDC_NEAR = floatArrayOf(0f, 0f, -1f, 1f)
    private val NDC_FAR = floatArrayOf(0f, 0f, 1f, 1f)

    // Overlay colours (RGBA).
    private val PLANE_COLOR = floatArrayOf(1f, 1f, 1f, 0.10f)
    private val WALL_COLOR = floatArrayOf(0.36f, 0.77f, 0.59f, 1f)
    private val DONE_COLOR = floatArrayOf(0.95f, 0.91f, 0.81f, 0.9f)
    private val PREVIEW_COLOR = floatArrayOf(1f, 1f, 1f, 0.85f)
    private val CORNER_COLOR = floatArrayOf(1f, 1f, 1f, 1f)
    private val RETICLE_COLOR = floatArrayOf(1f, 1f, 1f, 0.95f)

    private const val PREVIEW_HALF_WIDTH = 0.008f // metres
    private const val WALL_HALF_WIDTH = 0.015f

    /**
     * Heights and distances are in metres.
     */
    private const val MIN_PHONE_HEIGHT_M = 0.5f
    private const val MAX_REACH_M = 8.0
    private const val CLOSE_TO_START_M = 0.25

    /** Minimum gap between two identical status events. */
    private const val STATUS_INTERVAL_MS = 100L

    /** Minimum gap between two differing status events. */
    private const val MIN_STATUS_GAP_MS = 33L
  }
}
