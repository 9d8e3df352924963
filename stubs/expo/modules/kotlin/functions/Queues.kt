// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin.functions

/** Where a function body runs: MAIN on the main looper, DEFAULT at once on the caller's thread. */
enum class Queues { MAIN, DEFAULT }
