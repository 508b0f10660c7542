/*
 * Under Robolectric, checks that the app name string resolves and that the short labels of the
 * shortcuts XML read back in document order.
 */
package tech.cyrinix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun givenIdsResolveInTheResourceTable() {
        assertEquals("CyriNix", context.getString(R.string.app_name))
        val parser = context.resources.getXml(R.xml.shortcuts)
        val labels = mutableListOf<String>()
        // The loop walks every parse event to the end, so labels collect in the order their
        // shortcut tags appear.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "shortcut") {
                // The label is read as a resource reference. If the attribute is missing the id is
                // 0, and `getString(0)` throws.
                val id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "shortcutShortLabel", 0)
                labels += context.getString(id)
            }
        }
        assertEquals(listOf("Search", "Watchlist", "Anime"), labels)
    }
}
