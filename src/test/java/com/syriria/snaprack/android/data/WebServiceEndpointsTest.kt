/*
 * Checks that the repository refuses its shared web service calls without a signed-in user. Setup
 * starts the in-process web service, resets FirebaseApp, builds a new repository and signs an
 * account up; the test then signs out and expects text analysis to fail with the sign-in message.
 */
package com.syriria.snaprack.android.data

import com.google.firebase.FirebaseApp
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentStore
import com.syriria.snaprack.webservice.SnapRackWebService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository's own rule for its web service calls. */
@RunWith(RobolectricTestRunner::class)
class WebServiceEndpointsTest {
    private lateinit var repository: SnapRackRepository

    @Before
    fun setUp() = runBlocking {
        // The web service must be running before the repository is created and used.
        SnapRackWebService.ensureStarted()
        FirebaseApp.reset()
        val context = RuntimeEnvironment.getApplication()
        repository = SnapRackRepository(context, RuntimeEnvironmentStore(context))
        // getOrThrow makes setup fail outright if sign-up fails.
        repository.signUp("Dana", "Driver", "dana@route.example", "secret1").getOrThrow()
    }

    @Test
    fun signedOutCallsFailWithTheSignInMessage() = runBlocking {
        repository.signOut()
        // If the call succeeds, failure is null and the assertion below fails on a null message.
        val failure = repository.analyzeLocationsFromText("Depot, 2 Oak Ave").exceptionOrNull()
        assertEquals("Sign in is required before using shared SnapRack intake services.", failure?.message)
    }
}
