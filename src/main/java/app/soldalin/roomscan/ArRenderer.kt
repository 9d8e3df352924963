/*
 * Draws each AR frame with OpenGL ES 2.0 in two passes: the camera image as a full-screen quad,
 * then flat, alpha-blended shapes placed in world space. onSurfaceCreated must run first in every
 * GL context; it makes the external camera texture, builds both programs and caches their variable
 * locations. Per frame, drawBackground paints the image, beginOverlays computes the
 * view-projection and turns blending on until endOverlays, and the plane, path, corner and reticle
 * calls between them build vertex arrays. All of those arrays go through draw and one shared
 * scratch buffer, and floor points arrive as (x, z) with the height passed separately.
 */
package app.soldalin.roomscan

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.hypot

/**
 * OpenGL ES 2.0 drawing for RoomScanView: the camera image, then flat overlays on the floor.
 * Points on the floor come as (x, z); every call runs on the GL thread.
 */
class ArRenderer {
  /**
   * Stays 0 until onSurfaceCreated generates the texture.
   */
  var cameraTextureId = 0
    private set

  private var cameraProgram = 0
  private var colorProgram = 0
  // Shader variable locations, looked up once per GL context rather than on every draw.
  private var cameraTextureUniform = 0
  private var cameraPositionAttribute = 0
  private var cameraTexCoordAttribute = 0
  private var mvpUniform = 0
  private var colorUniform = 0
  private var colorPositionAttribute = 0
  /**
   * Filled by beginOverlays and read directly by drawSegment and drawSquare, so overlays drawn
   * before it use whatever the last call left, all zeros at first.
   */
  private val viewProjection = FloatArray(16)
  /**
   * Scratch matrices reused for every plane in drawPlanes.
   */
  private val model = FloatArray(16)
  private val modelViewProjection = FloatArray(16)

  // Full-screen quad in device coordinates, its display UVs, and those UVs mapped onto the camera
  // texture by the frame.
  private val quad = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
  /**
   * The v values are flipped against the quad, so (-1, -1) at the bottom-left takes v = 1. The
   * vertex order bottom-left, bottom-right, top-left, top-right suits a triangle strip.
   */
  private val displayUv = floatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))
  /**
   * Rewritten only on frames whose display geometry changed; later frames reuse the last mapping.
   */
  private val cameraUv = floatBuffer(FloatArray(8))
  /**
   * 64 floats hold 21 vertices of three floats; a plane outline of n points needs 3n.
   */
  private var scratch = floatBuffer(FloatArray(64))

  fun onSurfaceCreated() {
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    cameraTextureId = textures[0]
    GLES20.glBindTexture(OES, cameraTextureId)
    GLES20.glTexParameteri(OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    cameraProgram = program(CAMERA_VERTEX, CAMERA_FRAGMENT)
    colorProgram = program(COLOR_VERTEX, COLOR_FRAGMENT)
    cameraTextureUniform = GLES20.glGetUniformLocation(cameraProgram, "u_Texture")
    cameraPositionAttribute = GLES20.glGetAttribLocation(cameraProgram, "a_Position")
    cameraTexCoordAttribute = GLES20.glGetAttribLocation(cameraProgram, "a_TexCoord")
    mvpUniform = GLES20.glGetUniformLocation(colorProgram, "u_Mvp")
    colorUniform = GLES20.glGetUniformLocation(colorProgram, "u_Color")
    colorPositionAttribute = GLES20.glGetAttribLocation(colorProgram, "a_Position")
  }

  fun onSurfaceChanged(width: Int, height: Int) = GLES20.glViewport(0, 0, width, height)

  fun drawBackground(frame: Frame) {
    // The mapping only changes with rotation or size, so it is recomputed just then.
    if (frame.hasDisplayGeometryChanged()) frame.transformDisplayUvCoords(displayUv, cameraUv)
    // The camera image lies behind everything, so it neither tests nor writes depth.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDepthMask(false)
    GLES20.glUseProgram(cameraProgram)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(OES, cameraTextureId)
    GLES20.glUniform1i(cameraTextureUniform, 0)
    attribute(cameraPositionAttribute, 2, quad)
    attribute(cameraTexCoordAttribute, 2, cameraUv)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    // Depth writes come back on, but the depth test stays off after this call.
    GLES20.glDepthMask(true)
  }

  fun beginOverlays(projection: FloatArray, viewMatrix: FloatArray) {
    // Projection times view, so a point is moved by the view first.
    Matrix.multiplyMM(viewProjection, 0, projection, 0, viewMatrix, 0)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
  }

  fun endOverlays() = GLES20.glDisable(GLES20.GL_BLEND)

  fun drawPlanes(planes: Collection<Plane>, color: FloatArray) {
    for (plane in planes) {
      // The outline is (x, z) pairs in the plane's own space; its pose places it in the world.
      val outline = plane.polygon
      // The outline has limit / 2 points; y stays 0 because the outline lies in the plane's own
      // x-z plane, e.g. 8 floats become 12.
      val points = FloatArray(outline.limit() / 2 * 3)
      for (i in 0 until outline.limit() / 2) {
        points[i * 3] = outline.get(i * 2)
        points[i * 3 + 2] = outline.get(i * 2 + 1)
      }
      // The pose lifts local points into the world; it is combined as view-projection times model.
      plane.centerPose.toMatrix(model, 0)
      Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, model, 0)
      draw(points, GLES20.GL_TRIANGLE_FAN, modelViewProjection, color)
    }
  }

  fun drawSegment(a: FloatArray, b: FloatArray, floorY: Float, halfWidth: Float, color: FloatArray) {
    // Measured on the floor only; a zero-length segment is skipped, which keeps the division below
    // from dividing by zero.
    val length = hypot(b[0] - a[0], b[1] - a[1])
    if (length == 0f) return
    // Offsets to either side, square to the segment on the floor.
    val sideX = -(b[1] - a[1]) / length * halfWidth
    val sideZ = (b[0] - a[0]) / length * halfWidth
    // a+side, a-side, b+side, b-side: the strip's two triangles cover the quad.
    val strip = floatArrayOf(
      a[0] + sideX, floorY, a[1] + sideZ, a[0] - sideX, floorY, a[1] - sideZ,
      b[0] + sideX, floorY, b[1] + sideZ, b[0] - sideX, floorY, b[1] - sideZ,
    )
    draw(strip, GLES20.GL_TRIANGLE_STRIP, viewProjection, color)
  }

  fun drawPath(points: List<FloatArray>, floorY: Float, closed: Boolean, halfWidth: Float, color: FloatArray) {
    // n points draw n - 1 segments. Closing needs at least three points, since with two the
    // last-to-first segment would retrace the only one.
    for (i in 1 until points.size) drawSegment(points[i - 1], points[i], floorY, halfWidth, color)
    if (closed && points.size > 2) drawSegment(points.last(), points.first(), floorY, halfWidth, color)
  }

  fun drawCorners(points: List<FloatArray>, floorY: Float, color: FloatArray) {
    // Each corner becomes a 6 cm square centred on it.
    for (point in points) drawSquare(point[0], floorY, point[1], CORNER_HALF_SIZE, color)
  }

  /** [point] is (x, y, z). */
  fun drawReticle(point: FloatArray, color: FloatArray) =
    drawSquare(point[0], point[1], point[2], RETICLE_HALF_SIZE, color)

  /**
   * The four corners go round the square in order, so the fan makes two triangles lying flat at
   * height y.
   */
  private fun drawSquare(x: Float, y: Float, z: Float, half: Float, color: FloatArray) =
    draw(
      floatArrayOf(x - half, y, z - half, x + half, y, z - half, x + half, y, z + half, x - half, y, z + half),
      GLES20.GL_TRIANGLE_FAN,
      viewProjection,
      color,
    )

  /**
   * points is a flat list of (x, y, z) triples, so the vertex count is size / 3.
   */
  private fun draw(points: FloatArray, mode: Int, matrix: FloatArray, color: FloatArray) {
    // One buffer serves every overlay; it grows only for a larger plane outline.
    if (scratch.capacity() < points.size) scratch = floatBuffer(points)
    scratch.clear()
    scratch.put(points)
    GLES20.glUseProgram(colorProgram)
    GLES20.glUniformMatrix4fv(mvpUniform, 1, false, matrix, 0)
    GLES20.glUniform4fv(colorUniform, 1, color, 0)
    // attribute rewinds the buffer, because put left its position at the end.
    attribute(colorPositionAttribute, 3, scratch)
    GLES20.glDrawArrays(mode, 0, points.size / 3)
  }

  /**
   * GL reads a client-side array from the buffer's current position, so it is set to 0 first.
   */
  private fun attribute(location: Int, size: Int, data: FloatBuffer) {
    data.position(0)
    GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, data)
    GLES20.glEnableVertexAttribArray(location)
  }

  /**
   * Compiles both shaders, attaches them and links; returns the program name.
   */
  private fun program(vertexSource: String, fragmentSource: String): Int {
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexSource))
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
    GLES20.glLinkProgram(program)
    return program
  }

  private fun shader(type: Int, source: String) =
    GLES20.glCreateShader(type).also {
      GLES20.glShaderSource(it, source)
      GLES20.glCompileShader(it)
    }

  private companion object {
    /**
     * The camera texture is an external image, sampled through samplerExternalOES.
     */
    const val OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    const val CORNER_HALF_SIZE = 0.03f // metres
    /**
     * A 10 cm wide square.
     */
    const val RETICLE_HALF_SIZE = 0.05f

    const val CAMERA_VERTEX = """
      attribute vec4 a_Position;
      attribute vec2 a_TexCoord;
      varying vec2 v_TexCoord;
      void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }"""
    /**
     * The #extension line opens the source, ahead of any declaration.
     */
    const val CAMERA_FRAGMENT = """#extension GL_OES_EGL_image_external : require
      precision mediump float;
      uniform samplerExternalOES u_Texture;
      varying vec2 v_TexCoord;
      void main() { gl_FragColor = texture2D(u_Texture, v_TexCoord); }"""
    const val COLOR_VERTEX = """
      uniform mat4 u_Mvp;
      attribute vec4 a_Position;
      void main() { gl_Position = u_Mvp * a_Position; }"""
    const val COLOR_FRAGMENT = """
      precision mediump float;
      uniform vec4 u_Color;
      void main() { gl_FragColor = u_Color; }"""

    /**
     * GLES20 pointer calls take direct buffers; 4 bytes per float in native order, rewound so
     * reads start at 0.
     */
    fun floatBuffer(values: FloatArray): FloatBuffer =
      ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(values)
        position(0)
      }
  }
}
