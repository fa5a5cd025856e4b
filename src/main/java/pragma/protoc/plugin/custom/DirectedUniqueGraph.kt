package pragma.protoc.plugin.custom

import java.util.Stack

/**
 * A directed graph in which each vertex and each edge is unique and is not duplicated.
 */
class DirectedUniqueGraph<T> {
    /**
     * Equality and hash use only value, so a fresh Vertex(to) finds the stored one in an edge set.
     */
    private class Vertex<T>(val value: T) {
        private val edges: MutableSet<Vertex<T>> = mutableSetOf()

        fun edges() = edges

        /**
         * Adds an edge to [vertex] and returns true, or returns false if the edge already exists.
         */
        fun addNext(vertex: Vertex<T>): Boolean {
            return edges.add(vertex)
        }

        /**
         * Equality is based only on the value of the vertex.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Vertex<*>

            if (value != other.value) return false

            return true
        }

        /**
         * A null value hashes to 0, since T may be nullable.
         */
        override fun hashCode() = value?.hashCode() ?: 0
    }

    /**
     * In ErrorAndReturnRecurseStack mode, after a cycle, values is the path that led into it
     * rather than a sorted order.
     */
    data class TopologicalSortResult<T>(val values: List<T>, val cycles: List<List<T>>)
    enum class CycleHandlingStrategy {
        /**
         * Returns a list of a list that contains a chain of vertices that have cyclic dependencies.
         */
        ErrorAndReturnRecurseStack,

        /**
         * Continues to sort and returns a list containing the cyclic dependencies if there are any.
         *
         * For example, Box{ Line start, end }, Line { Box container { Line start, end } }
         *
         * Topologically sorted list would Line, Box{ Line, Line } omitting the full (circular) recursion of Line
         */
        Continue,
    }

    private class Cycles<T>(val recurseStacks: MutableList<List<Vertex<T>>>) {
        fun hasCycles() = recurseStacks.isNotEmpty()
        fun merge(other: Cycles<T>) {
            recurseStacks.addAll(other.recurseStacks)
        }
        fun toOutputList() = recurseStacks.map { list -> list.map { it.value } }
    }

    // LinkedHashMap preserves insertion order of its entries
    private val vertices = mutableMapOf<T, Vertex<T>>()

    fun getSize() = vertices.size

    fun addVertex(value: T) {
        getOrAddVertex(value)
    }
    /**
     * Adds a direct edge from [from] to [to] in O(1).
     *
     * @returns true if edge did not exist and was added, false if it already existed.
     */
    fun addEdge(from: T, to: T) = getOrAddVertex(from).addNext(getOrAddVertex(to))

    fun containsVertex(value: T) = vertices.containsKey(value)

    /**
     * Checks if this graph contains a direct edge from [from] to [to].
     *
     * @returns true if edge exists.
     */
    fun containsEdge(from: T, to: T) = vertices[from]?.edges()?.contains(Vertex(to)) ?: false

    /**
     * Performs a topological sort of the graph.
     *
     * @return A list in which each vertex comes before the vertices its edges point to.
     * If there was a cycle present in the graph, `cycles` holds the chains of vertices that lead into a cycle.
     * Each list contained in `cycles` ends with a vertex that already appears earlier in that list.
     */
    fun topologicalSort(cycleHandlingStrategy: CycleHandlingStrategy): TopologicalSortResult<T> {
        val visited = mutableSetOf<Vertex<T>>()
        val outStack = Stack<T>()
        val cycles = Cycles<T>(mutableListOf())
        // Roots are tried in vertex insertion order, which fixes the order among unrelated
        // vertices.
        for (vertex in vertices.values) {
            val recurseStack = Stack<Vertex<T>>()
            if (visited.add(vertex)) {
                cycles.merge(topologicalSortRecurse(cycleHandlingStrategy, vertex, visited, recurseStack, outStack))
                // In Continue mode, cycles only accumulate and sorting runs to the end.
                if (cycles.hasCycles() && cycleHandlingStrategy == CycleHandlingStrategy.ErrorAndReturnRecurseStack) {
                    return TopologicalSortResult(recurseStack.map { it.value }, cycles.toOutputList())
                }
            }
        }
        // Reverse the out stack into `sorted`
        val sorted = mutableListOf<T>()
        // Vertices are pushed after all their successors, so popping reverses that. Example: A->B,
        // B->C pushes C, B, A and yields A, B, C.
        while (!outStack.empty()) {
            sorted.add(outStack.pop())
        }
        return TopologicalSortResult(sorted, cycles.toOutputList())
    }

    private fun topologicalSortRecurse(
        cycleHandlingStrategy: CycleHandlingStrategy,
        vertex: Vertex<T>,
        visited: MutableSet<Vertex<T>>,
        recurseStack: Stack<Vertex<T>>,
        outStack: Stack<T>
    ) = when (cycleHandlingStrategy) {
        CycleHandlingStrategy.ErrorAndReturnRecurseStack -> topologicalSortRecurseErrorOnCycle(
            vertex,
            visited,
            recurseStack,
            outStack
        )
        CycleHandlingStrategy.Continue -> topologicalSortRecurseContinueOnCycle(vertex, visited, recurseStack, outStack)
    }

    private fun topologicalSortRecurseContinueOnCycle(
        vertex: Vertex<T>,
        visited: MutableSet<Vertex<T>>,
        recurseStack: Stack<Vertex<T>>,
        outStack: Stack<T>,
    ): Cycles<T> {
        recurseStack.push(vertex)
        val cycles = Cycles<T>(mutableListOf())
        for (next in vertex.edges()) {
            // A successor already on the current path closes a cycle. Pushing it makes the chain
            // end with the repeated vertex. Popping it restores the path, and the back edge is
            // then ignored.
            if (recurseStack.contains(next)) {
                // We've found a cycle, record it, but continue anyway.
                recurseStack.push(next)
                // Copied because the stack keeps changing after this.
                cycles.recurseStacks.add(recurseStack.toList())
                recurseStack.pop()
            } else if (visited.add(next)) {
                cycles.merge(topologicalSortRecurseContinueOnCycle(next, visited, recurseStack, outStack))
            }
        }
        recurseStack.pop()
        // Pushed only after every successor is finished, which gives each vertex its place before
        // its targets.
        outStack.push(vertex.value)
        return cycles
    }

    private fun topologicalSortRecurseErrorOnCycle(
        vertex: Vertex<T>,
        visited: MutableSet<Vertex<T>>,
        recurseStack: Stack<Vertex<T>>,
        outStack: Stack<T>
    ): Cycles<T> {
        recurseStack.push(vertex)
        for (next in vertex.edges()) {
            if (recurseStack.contains(next)) {
                recurseStack.push(next)
                // Returns the live stack without popping, and every caller returns at once, so it
                // still holds the path plus the closing vertex.
                return Cycles(mutableListOf(recurseStack))
            } else if (visited.add(next)) {
                val cycles = topologicalSortRecurseErrorOnCycle(next, visited, recurseStack, outStack)
                if (cycles.hasCycles()) {
                    return cycles
                }
            }
        }
        // Reached only when no cycle was found below this vertex.
        recurseStack.pop()
        outStack.push(vertex.value)
        return Cycles(mutableListOf())
    }

    /**
     * Retrieves an existing vertex of value [value] or creates and returns a new one if no such vertex found, in O(1).
     */
    private fun getOrAddVertex(value: T): Vertex<T> {
        // Putting an existing key back into a LinkedHashMap keeps its original position.
        val vertex = vertices[value] ?: Vertex(value)
        vertices[value] = vertex
        return vertex
    }
}
