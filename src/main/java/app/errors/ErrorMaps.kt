/*
 * Builds React Native bridge maps describing an error from a code, a message, extra user info and
 * a Throwable whose cause chain becomes nested maps.
 */
@file:JvmName("ErrorMaps")

package app.errors

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

private fun Throwable.toErrorMap(): ReadableMap = Arguments.createMap().apply {
  putString("message", message)
  putString("stacktrace", stackTraceToString())
  // Recurses down the cause chain, so an error A caused by B gives A's map holding B's map under
  // "cause".
  cause?.also { error -> putMap("cause", error.toErrorMap()) }
}

fun createErrorMap(
  code: String? = null,
  message: String? = null,
  cause: Throwable? = null,
  userInfo: WritableMap? = null,
): ReadableMap = Arguments.createMap().apply {
  putString("code", code)
  putString("message", message)
  putMap("cause", cause?.toErrorMap())
  putMap("userInfo", userInfo)
}
