/*
 * Checks that Voice.joined, which starts the module and joins a room, leaves the service reporting
 * that room as joined and no other.
 */
package com.yy.voice

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRegistersTheServiceThatJoinsChannels() {
        val service = Voice.joined("start-room", 1001L)

        assertTrue(service.isInRoom("start-room"))
        assertFalse(service.isInRoom("other-room"))
    }
}
