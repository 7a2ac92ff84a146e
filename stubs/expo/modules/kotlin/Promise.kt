/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: the promise an
 * AsyncFunction settles.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
