package com.tellemex.ui.theme

// The names the screens read for the Color.kt colours. They stand in a file of their own because a
// lowercase name and its FishTok* colour get the same JVM getter name.
val fishTokDarkBg           = FishTokDarkBg
/**
 * Each name holds the same value as its FishTok* colour, so a change in Color.kt reaches every
 * screen that reads these names.
 */
val fishTokCardBg           = FishTokCardBg
val fishTokPrimary          = FishTokPrimary
val fishTokPrimaryContainer = FishTokPrimaryContainer
val fishTokSecondary        = FishTokSecondary
val fishTokAccent           = FishTokAccent
val fishTokAccentGold       = FishTokAccentGold
val fishTokBrandBlue        = FishTokBrandBlue
val fishTokTextPrimary      = FishTokTextPrimary
val fishTokTextSecondary    = FishTokTextSecondary
val fishTokBorder           = FishTokBorder
val fishTokBorderActive     = FishTokBorderActive
val fishTokLike             = FishTokLike
val fishTokWarning          = FishTokWarning
