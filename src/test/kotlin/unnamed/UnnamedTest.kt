/*
 * Checks that the registrar throws with only the first argument in its message and registers
 * exactly one nested chain. The chain alternates TypeNode and IndexNode, with indices running from
 * 5 down to 2, and ends in a ChainSeed numbered 1. It also checks that a long tag is cut to 23
 * characters.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UnnamedTest {
    @Test
    fun registrarThrowsAndRegistersItsChainAndTagsAreLogTags() {
        val e = assertThrows(UnsupportedOperationException::class.java) {
            TypeChainRegistrar.INSTANCE.throwUnsupported("first", "second")
        }
        assertTrue(e.message!!.contains("first") && !e.message!!.contains("second"))

        assertEquals(1, TypeChains.REGISTRY.size)
        var entry = TypeChains.REGISTRY[0]
        for (index in listOf(5, 4, 3, 2)) {
            entry = (entry as TypeChains.TypeNode).also { assertSame(ChainEntry::class.java, it.type) }.inner
            entry = (entry as TypeChains.IndexNode).also { assertEquals(index, it.index) }.inner
        }
        entry = (entry as TypeChains.TypeNode).inner
        assertEquals(1, (entry as ChainSeed).number)

        assertEquals("WorkForegroundRunnable", WorkerTags.workForegroundTag)
        assertEquals("WorkManagerForegroundRu", LogTags.tagFor("WorkManagerForegroundRunnable"))
    }
}
