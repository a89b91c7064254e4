// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the host runtime is not rebuilt.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
