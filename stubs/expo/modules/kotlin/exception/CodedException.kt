// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin.exception

/** Rejects the promise of the function that throws it with [code] and the message. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
