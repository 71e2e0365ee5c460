/*
 * Lists the seven top-level tabs the app can switch between.
 */
package com.tellemex.ui.viewmodel

enum class AppTab { HOME, DISCOVER, CREATE, ROD_LICENCE, SHOP, MESSAGES, PROFILE }
