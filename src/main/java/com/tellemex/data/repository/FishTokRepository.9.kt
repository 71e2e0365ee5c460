package com.tellemex.data.repository

import android.content.Context
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(context: Context) {

    private val db = FishTokDatabase.getInstance(context)
    private val userDao = db.userDao()
    private val postDao = db.postDao()


    private val _topAnglers = MutableStateFlow<List<UserProfile>>(emptyList())
    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    fun getAllUsers(): Flow<List<UserProfile>> = userDao.getAllUsers()

    suspend fun simulateCommunityAlert() = withContext(Dispatchers.IO) {

    }


    /**
     * This tries the direct fetch first and returns at once if it gives any users. Otherwise it
     * calls the top list (30), then the full list (50). The full list only fills the database, not
     * _topAnglers. Any exception ends the chain and leaves earlier writes in place.
     */
    suspend fun fetchTopCreators(): Unit = withContext(Dispatchers.IO) {
        try {

            val users = FishTokApiClient.fetchUsersDirect()
            if (users.isNotEmpty()) {
                Log.i("FishTokRepo", "Fetched ${users.size} real creators from anglers.example")
                _topAnglers.value = users
                userDao.insertUsers(users)
                return@withContext
            }

            val response = FishTokApiClient.apiService.getTopCreators("top", 30)
            if (response.isSuccessful) {
                response.body()?.list?.let {
                    if (it.isNotEmpty()) {
                        _topAnglers.value = it
                        userDao.insertUsers(it)
                    }
                }
            }

            val allResponse = FishTokApiClient.apiService.getAllUsers("list", 50)
            if (allResponse.isSuccessful) {
                allResponse.body()?.list?.let {
                    if (it.isNotEmpty()) {
                        userDao.insertUsers(it)
                    }
                }
            }
        } catch (e: Exception) {



            // On failure, _topAnglers and the database keep whatever they held before, so callers
            // fall back to cached rows.
            Log.d("FishTokRepo", "Using cached anglers: ${e.message}")
        }
    }



    /**
     * This reads only the local database and makes no network call. It returns null when no row
     * matches.
     */
    suspend fun getUserProfile(username: String): UserProfile? = withContext(Dispatchers.IO) {
        val local = userDao.getUserByUsernameOnce(username)
        return@withContext local
    }


    private suspend fun refreshCurrentUserProfile() = withContext(Dispatchers.IO) {
        // This does nothing when there is no current user.
        val session = _currentUser.value ?: return@withContext
        try {
            val response = FishTokApiClient.apiService.getUserProfile("profile", session.username)
            val remote = response.body()?.user?.toDomain()
            if (response.isSuccessful && remote != null) {
                // The cached copy stores the session token, while the copy written to the user
                // table next has token set to null.
                val hydrated = remote.copy(token = session.token)
                persistUserSession(hydrated, session.token)
                userDao.insertUser(hydrated.copy(token = null))
            }
        } catch (e: Exception) {
            // Keep the current session as it is when the refresh fails
        }
    }


    suspend fun login(identifier: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.login(identifier, pass)
            // Success requires both a 2xx status and a non-null token, and the !! below relies on
            // this check.
            if (response.isSuccessful && response.body()?.token != null) {
                val loginResponse = response.body()!!
                // The profile comes from the server user first, then a stored row found by
                // identifier, then a minimal profile. That last profile uses identifier as
                // username and email, and as _id when the response has no userId.
                val profile = loginResponse.user?.toDomain()
                    ?: userDao.getUserByUsernameOnce(identifier)
                    ?: UserProfile(
                        _id = loginResponse.userId ?: identifier,
                        username = identifier,
                        email = identifier,
                        userType = "creator"
                    )
                // The email falls back to identifier only when it contains "@", so a plain
                // username is not stored as an email.
                val hydrated = profile.copy(
                    token = loginResponse.token,
                    email = profile.email ?: if (identifier.contains("@")) identifier else null,
                    userType = profile.userType ?: "creator"
                )
                _currentUser.value = hydrated
                userDao.insertUser(hydrated)
                Result.success(hydrated)
            } else {
                Result.failure(Exception("Invalid credentials"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }




    suspend fun register(username: String, email: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            // The third argument is sent as an empty string, and the profile below stores phone as
            // empty to match.
            val response = FishTokApiClient.apiService.register(username, email, "", pass)
            if (response.isSuccessful && response.body()?.token != null) {
                val regResponse = response.body()!!
                val profile = UserProfile(
                    _id = regResponse.userId ?: username,
                    username = regResponse.username ?: username,
                    email = email,
                    phone = "",
                    token = regResponse.token,
                    userType = "creator"
                )
                _currentUser.value = profile
                userDao.insertUser(profile)
                Result.success(profile)
            } else {
                Result.failure(Exception("Registration failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
