/*
 * Shows the signed-out sign-in and register screen. It collects three view-model flows and passes
 * them into AuthForm, whose callbacks go straight to viewModel.login and viewModel.register. The
 * screen keeps no state of its own. The loading flag and the error and success messages change
 * only when the view model updates them, and each change recomposes the form.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.components.AuthForm
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

/** The signed-out first screen: sign in or register. */
@Composable
fun AuthScreen(viewModel: FishTokViewModel) {
    // collectAsState recomposes this screen on each emission, so AuthForm always receives the
    // newest loading flag and messages.
    val isAuthLoading by viewModel.isAuthLoading.collectAsState()
    val authErrorMessage by viewModel.authErrorMessage.collectAsState()
    val authSuccessMessage by viewModel.authSuccessMessage.collectAsState()

    // safeDrawingPadding keeps the content clear of system bars and cutouts. verticalScroll lets
    // the form still be reached when the keyboard or a short screen leaves too little height, and
    // Arrangement.Center only centres the column when everything fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("FishTok", color = FishTokTextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text("Messenger for UK anglers", color = FishTokTextSecondary, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(24.dp))
        // The entered identifier, email and password are handed to the view model unchanged; no
        // trimming or validation happens here.
        AuthForm(
            onLogin = { id, pass -> viewModel.login(id, pass) },
            onRegister = { user, email, pass -> viewModel.register(user, email, pass) },
            isLoading = isAuthLoading,
            errorMessage = authErrorMessage,
            successMessage = authSuccessMessage
        )
    }
}
