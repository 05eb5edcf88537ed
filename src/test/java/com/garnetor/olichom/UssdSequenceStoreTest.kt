/*
 * Checks UssdSequenceStore against the Robolectric application: a stored sequence drops blank
 * steps, one advance moves the index from where setSequence leaves it, clear ends activity and
 * resets the index, and a sequence is active only with a nonzero activation id and a non-blank
 * step.
 */
package com.garnetor.olichom

import com.garnetor.olichom.engine.UssdSequenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UssdSequenceStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSequenceIsSetAdvancedAndCleared() {
        // The empty step is expected to be dropped, so three steps remain and one advance is
        // expected to leave the index at 2.
        UssdSequenceStore.setSequence(app, 12L, listOf("*180#", "", "5", "1"))
        UssdSequenceStore.advance(app)
        val snapshot = UssdSequenceStore.snapshot(app)
        assertEquals(listOf("*180#", "5", "1"), snapshot.steps)
        assertEquals(2, snapshot.index)
        assertEquals(12L, snapshot.activationId)
        assertTrue(snapshot.isActive)

        UssdSequenceStore.clear(app)
        assertFalse(UssdSequenceStore.snapshot(app).isActive)
        // After clear the index is expected to be 1, not 0.
        assertEquals(1, UssdSequenceStore.snapshot(app).index)
    }

    @Test
    fun aSequenceIsActiveOnlyWithAnActivationAndAStep() {
        UssdSequenceStore.setSequence(app, 0L, listOf("*180#"))
        assertFalse(UssdSequenceStore.snapshot(app).isActive)
        // A whitespace-only step counts as blank too, so this list leaves no step and the sequence
        // stays inactive even with activation 12.
        UssdSequenceStore.setSequence(app, 12L, listOf("", " "))
        assertFalse(UssdSequenceStore.snapshot(app).isActive)
    }
}
