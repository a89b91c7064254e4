package expo.modules.johanterminal

object JohanSshSecurity {
  fun configure(): Unit = TODO()
}
