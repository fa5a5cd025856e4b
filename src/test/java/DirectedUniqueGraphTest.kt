/*
 * Exercises DirectedUniqueGraph's topological sort on one acyclic and one cyclic graph, checking
 * both the returned order and the cycles reported under each CycleHandlingStrategy.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import pragma.protoc.plugin.custom.DirectedUniqueGraph
import pragma.protoc.plugin.custom.DirectedUniqueGraph.CycleHandlingStrategy

class DirectedUniqueGraphTest {
    @Test
    fun `sorts each vertex before its targets and reports cycles by strategy`() {
        val acyclic = DirectedUniqueGraph<String>().apply {
            addEdge("b", "c")
            addEdge("a", "b")
            addVertex("d")
        }
        // d has no edges and is added last, yet it comes first, and a precedes b even though its
        // edge was added after b's.
        assertEquals(
            DirectedUniqueGraph.TopologicalSortResult(listOf("d", "a", "b", "c"), emptyList()),
            acyclic.topologicalSort(CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        )

        val cyclic = DirectedUniqueGraph<String>().apply {
            addEdge("a", "b")
            addEdge("b", "c")
            addEdge("c", "b")
        }
        assertEquals(
            DirectedUniqueGraph.TopologicalSortResult(listOf("a", "b", "c"), listOf(listOf("a", "b", "c", "b"))),
            cyclic.topologicalSort(CycleHandlingStrategy.Continue)
        )
        // Under ErrorAndReturnRecurseStack, the order field holds the recursion path that closed
        // the cycle, with b repeated, instead of a full sort.
        assertEquals(
            DirectedUniqueGraph.TopologicalSortResult(listOf("a", "b", "c", "b"), listOf(listOf("a", "b", "c", "b"))),
            cyclic.topologicalSort(CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        )
    }
}
