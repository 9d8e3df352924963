// Stand-in for ARCore, the phone's AR service and camera: it is not served by the registries here
// and needs the device. It answers from SimulatedPhone, which the example and the tests set.
package com.google.ar.core.exceptions

open class UnavailableException : Exception()

class UnavailableArcoreNotInstalledException : UnavailableException()

class UnavailableApkTooOldException : UnavailableException()

class UnavailableDeviceNotCompatibleException : UnavailableException()

class UnavailableUserDeclinedInstallationException : UnavailableException()

class CameraNotAvailableException : Exception()

class SessionPausedException : IllegalStateException()
