/*
 * Checks under Robolectric that ids from the generated R class resolve to this app's resources:
 * the app name, the theme style's entry name and a formatted count string.
 */
package com.garnovo.postspeak

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun idsFromRJavaResolveToTheAppsResources() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("PostSpeak", app.getString(R.string.app_name))
        assertEquals("AppTheme", app.resources.getResourceEntryName(R.style.AppTheme))
        // The argument 3 fills the string's placeholder, giving 3 takes.
        assertEquals("3 takes", app.getString(R.string.history_takes_count, 3))
    }
}
