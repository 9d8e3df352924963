// Stand-in for ARCore, the phone's AR service and camera: it is not served by the registries here
// and needs the device. It answers from SimulatedPhone, which the example and the tests set.
package com.google.ar.core

import android.content.Context
import android.opengl.Matrix
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import java.nio.FloatBuffer
import kotlin.math.abs

class Session(context: Context) {
  private var paused = true
  private var aspect = 1f
  private var geometryChanged = false

  init {
    if (!ArCoreApk.isInstalled(context)) throw UnavailableArcoreNotInstalledException()
  }

  /**
   * The config is ignored here, unlike ARCore, which applies it to the session.
   */
  fun configure(config: Config) = Unit

  fun resume() {
    if (SimulatedPhone.cameraTaken) throw CameraNotAvailableException()
    paused = false
  }

  fun pause() {
    paused = true
  }

  fun close() = pause()

  fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
    aspect = width.toFloat() / height
    geometryChanged = true
  }

  // The simulated camera has no image to stream into the texture.
  fun setCameraTextureName(textureId: Int) = Unit

  fun update(): Frame {
    if (paused) throw SessionPausedException()
    val frame = Frame(Camera(aspect), geometryChanged)
    geometryChanged = false
    return frame
  }

  fun <T> getAllTrackables(filterType: Class<T>): Collection<T> = SimulatedPhone.planes.filterIsInstance(filterType)
}

class Config(session: Session) {
  enum class PlaneFindingMode { DISABLED, HORIZONTAL }
  enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
  enum class FocusMode { FIXED, AUTO }
  enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }

  var planeFindingMode = PlaneFindingMode.HORIZONTAL
  var updateMode = UpdateMode.BLOCKING
  var focusMode = FocusMode.FIXED
  var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
}

class Frame internal constructor(val camera: Camera, private val geometryChanged: Boolean) {
  fun hasDisplayGeometryChanged() = geometryChanged

  /** Display UVs to camera-texture UVs: the simulated image is already upright on the display. */
  fun transformDisplayUvCoords(uvCoords: FloatBuffer, outUvCoords: FloatBuffer) {
    outUvCoords.rewind()
    outUvCoords.put(uvCoords.duplicate().rewind() as FloatBuffer).rewind()
  }
}

/** The phone's camera as it stood when the frame was taken. */
class Camera internal constructor(private val aspect: Float) {
  private val eye = SimulatedPhone.eye.copyOf()
  private val target = SimulatedPhone.target.copyOf()
  val trackingState = if (SimulatedPhone.tracking) TrackingState.TRACKING else TrackingState.PAUSED
  val pose = Pose(eye)

  fun getViewMatrix(dest: FloatArray, offset: Int) {
    // Looking straight up or down, the screen's top points forward along -z instead of up.
    val vertical = abs(target[0] - eye[0]) + abs(target[2] - eye[2]) < 1e-6f
    Matrix.setLookAtM(
      dest, offset, eye[0], eye[1], eye[2], target[0], target[1], target[2],
      0f, if (vertical) 0f else 1f, if (vertical) -1f else 0f,
    )
  }

  fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) =
    Matrix.perspectiveM(dest, offset, FIELD_OF_VIEW_DEGREES, aspect, near, far)

  private companion object {
    const val FIELD_OF_VIEW_DEGREES = 60f
  }
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

/** A position in world metres; the simulated phone's planes lie flat, so no rotation is kept. */
class Pose(private val translation: FloatArray) {
  fun tx() = translation[0]

  fun ty() = translation[1]

  fun tz() = translation[2]

  fun toMatrix(dest: FloatArray, offset: Int) {
    Matrix.setIdentityM(dest, offset)
    Matrix.translateM(dest, offset, tx(), ty(), tz())
  }
}

/** A flat surface the phone sees: [height] is its world y, the extents its size along x and z. */
class Plane(val type: Type, height: Float, extentX: Float, extentZ: Float, centreX: Float = 0f, centreZ: Float = 0f) {
  enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

  var trackingState = TrackingState.TRACKING
  var subsumedBy: Plane? = null
  val centerPose = Pose(floatArrayOf(centreX, height, centreZ))

  /** The outline as (x, z) pairs about the centre. */
  val polygon: FloatBuffer

  init {
    val x = extentX / 2
    val z = extentZ / 2
    polygon = FloatBuffer.wrap(floatArrayOf(-x, -z, x, -z, x, z, -x, z))
  }
}
