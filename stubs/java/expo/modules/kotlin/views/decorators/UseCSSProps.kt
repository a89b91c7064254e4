// Stand-in for Expo's UseCSSProps: CSS props come from React Native's renderer, not rebuilt here.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
