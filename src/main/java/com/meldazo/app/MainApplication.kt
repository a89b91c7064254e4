/*
 * Registers the four native module classes with the Expo host through ModulesProvider, in the same
 * order that MainActivityTest expects for the module names.
 */
package com.meldazo.app

import android.app.Application
import expo.modules.johanautofill.JohanAutofillModule
import expo.modules.johandocuments.JohanDocumentsModule
import expo.modules.johangoogleidentity.JohanGoogleIdentityModule
import expo.modules.johanterminal.JohanTerminalModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

/** Hands the host the app's native modules, as Expo's autolinking would. */
class MainApplication : Application(), ModulesProvider {
  /**
   * Classes, not instances: the host builds each module, and the test checks that each one gets
   * the activity and the application as its context.
   */
  override fun getModulesList(): List<Class<out Module>> = listOf(
    JohanAutofillModule::class.java,
    JohanDocumentsModule::class.java,
    JohanGoogleIdentityModule::class.java,
    JohanTerminalModule::class.java,
  )
}
