/*
 * Names the three profile tabs: catches, saved and liked.
 */
package com.tellemex.ui.screens

enum class ProfileTab { MY_CATCHES, SAVED, LIKED }
