// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin.modules

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

abstract class Module {
  /** Set by the host before it asks for the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

/** Builds a module's definition; the host then drives the module through what it gives back. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  var view: ViewDefinition<*>? = null
    private set
  private val functions = HashMap<String, AsyncFunctionComponent>()
  private val foreground = ArrayList<() -> Unit>()
  private val background = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) =
    AsyncFunctionComponent(body).also { functions[name] = it }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foreground.add(body)
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    background.add(body)
  }

  fun <T : android.view.View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(type).apply(block)
  }

  // The host's side.
  fun call(name: String, promise: Promise) = functions.getValue(name).call(promise)

  fun activityEntersForeground() = foreground.forEach { it() }

  fun activityEntersBackground() = background.forEach { it() }
}

class AsyncFunctionComponent(private val body: (Promise) -> Unit) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(promise: Promise) {
    val run = { settle(promise) { body(promise) } }
    // DEFAULT runs the body inline on the caller's thread here, while Expo runs it on a background
    // coroutine.
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run()
  }
}

class ViewDefinition<T : android.view.View>(private val type: KClass<T>) {
  private val props = HashMap<String, (T, Any?) -> Unit>()
  private val functions = HashMap<String, (T) -> Any?>()

  // This host delivers every event a view sends, so the names are only declared.
  fun Events(vararg names: String) = Unit

  @Suppress("UNCHECKED_CAST")
  fun <V> Prop(name: String, body: (T, V) -> Unit) {
    props[name] = { view, value -> body(view, value as V) }
  }

  fun AsyncFunction(name: String, body: (T) -> Any?) {
    functions[name] = body
  }

  // The host's side.
  fun createView(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: android.view.View, name: String, value: Any?) = props.getValue(name)(type.java.cast(view), value)

  fun call(view: android.view.View, name: String, promise: Promise) =
    settle(promise) { promise.resolve(functions.getValue(name)(type.java.cast(view)).takeIf { it != Unit }) }
}

/** A CodedException thrown by a body rejects the promise with its code and message. */
private fun settle(promise: Promise, body: () -> Unit) {
  try {
    body()
  } catch (error: CodedException) {
    promise.reject(error.code, error.message, error)
  }
}
