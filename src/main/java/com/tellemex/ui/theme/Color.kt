package com.tellemex.ui.theme

import androidx.compose.ui.graphics.Color

// ── Dark backgrounds ──────────────────────────────────────────────────────────
val FishTokDarkBg          = Color(0xFF0B192C)  // deep ocean black-blue
/**
 * Cards and sheets sit on FishTokDarkBg, so this must stay distinguishable from it for surfaces to
 * read as raised.
 */
val FishTokCardBg          = Color(0xFF112240)  // surface / sheet
val FishTokCardLightBg     = Color(0xFF1B3252)  // slightly lighter card / input bg

// ── Brand ocean palette ───────────────────────────────────────────────────────
val FishTokPrimary         = Color(0xFF0077B6)  // ocean blue
val FishTokPrimaryContainer = Color(0xFF0A3663)  // deep navy
/**
 * Used as the theme primary and onPrimaryContainer, so it colours buttons and icons rather than
 * FishTokPrimary.
 */
val FishTokSecondary       = Color(0xFF00B4D8)  // electric cyan
val FishTokAccent          = Color(0xFF48CAE4)  // ocean sky blue
val FishTokAccentGold      = Color(0xFFFFD166)  // warm gold highlights
val FishTokBrandBlue       = Color(0xFF1E88E5)  // solid structural blue

// ── Neutral text ──────────────────────────────────────────────────────────────
val FishTokTextPrimary     = Color(0xFFFFFFFF)
val FishTokTextSecondary   = Color(0xFF90E0EF)
val FishTokTextMuted       = Color(0xFF8EA8C3)

// ── Borders ───────────────────────────────────────────────────────────────────
val FishTokBorder          = Color(0xFF1E3A5F)  // dark navy borders
val FishTokBorderActive    = Color(0xFF00B4D8)  // cyan active border

// ── Semantic ──────────────────────────────────────────────────────────────────
val FishTokSuccess         = Color(0xFF06D6A0)
/**
 * Doubles as the theme's error colour, so changing the like red also changes every error state.
 */
val FishTokLike            = Color(0xFFFF3366)   // vibrant red

val FishTokWarning         = Color(0xFFFFB703)   // gold-amber warning

// ── Live / FishTok Live ───────────────────────────────────────────────────────
val FishTokGold            = Color(0xFFFFD166)
/**
 * FishTokLive and FishTokLiveRed hold the same value, and FishTokGold matches FishTokAccentGold;
 * edit each pair together to keep them in step.
 */
val FishTokLive            = Color(0xFFFF3B30)
val FishTokLiveRed         = Color(0xFFFF3B30)
