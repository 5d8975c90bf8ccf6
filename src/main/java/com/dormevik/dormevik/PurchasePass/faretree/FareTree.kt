package com.dormevik.dormevik.PurchasePass.faretree

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionDefinition
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionValue

/**
 * The fares arranged as a tree of option choices: each level is an option type (in the order of
 * the agency's option definitions), each branch an option value, and each leaf a single fare.
 */
class FareTree private constructor(private val root: Node?) {

    sealed class Node
    class Leaf(val fare: Fare) : Node()
    class Level(val option: FareOptionDefinition, val children: LinkedHashMap<FareOptionValue, Node>) : Node()

    class IdenticalOptionsFaresException(message: String) : Exception(message)

    /**
     * The selected levels from the root in order, followed by the first level not yet selected.
     */
    fun flatten(selected: Map<String, String>): List<FlattenedOption> {
        val result = mutableListOf<FlattenedOption>()
        var node = root
        while (true) {
            val level = node as? Level ?: break
            val entry = level.children.entries.find { it.key.id == selected[level.option.type] }
            if (entry == null) {
                result.add(SelectableOption(level.option, level.children.keys.toList()))
                break
            }
            result.add(SelectedOption(level.option, entry))
            node = entry.value
        }
        return result
    }

    /**
     * Checks that the selection is a path in the tree and adds, in place, every following level
     * that has a single value. Throws IllegalArgumentException for an illegal selection.
     */
    fun autofillOptions(selected: MutableMap<String, String>) {
        var node = root
        val visited = mutableSetOf<String>()
        while (true) {
            val level = node as? Level ?: break
            val type = level.option.type
            val id = selected[type]
            val child = when {
                id != null -> level.children.entries.find { it.key.id == id }?.value
                    ?: throw IllegalArgumentException("no fare has $type $id with the options selected before it")
                level.children.size == 1 -> level.children.entries.first().also { selected[type] = it.key.id }.value
                else -> break
            }
            visited.add(type)
            node = child
        }
        val unreachable = selected.keys - visited
        if (unreachable.isNotEmpty()) {
            throw IllegalArgumentException("options $unreachable cannot be selected yet")
        }
    }

    /**
     * The first level left open by the given selection. Throws when the selection already
     * identifies a fare.
     */
    fun getSelectableOption(previouslySelected: Map<String, String>): SelectableOption =
        flatten(previouslySelected).lastOrNull() as? SelectableOption
            ?: throw IllegalStateException("no option left to select")

    companion object {
        /**
         * Throws IdenticalOptionsFaresException when options cannot tell two fares apart.
         */
        fun from(fares: List<Fare>, fareOptions: List<FareOptionDefinition>): FareTree =
            FareTree(if (fares.isEmpty()) null else build(fares, fareOptions))

        private fun build(fares: List<Fare>, types: List<FareOptionDefinition>): Node {
            val index = types.indexOfFirst { def -> fares.any { it.options?.containsKey(def.type) == true } }
            if (index < 0) {
                if (fares.size == 1) {
                    return Leaf(fares[0])
                }
                throw IdenticalOptionsFaresException("fares with identical options: " + fares.joinToString { it.fareId })
            }
            val option = types[index]
            val rest = types.subList(index + 1, types.size)
            val missing = fares.filter { it.options?.get(option.type) == null }
            if (missing.isNotEmpty()) {
                throw IdenticalOptionsFaresException("fares without a ${option.type} option cannot be told apart: " +
                        missing.joinToString { it.fareId })
            }
            val byValue = fares.groupBy { it.options!![option.type]!! }
            val children = LinkedHashMap<FareOptionValue, Node>()
            for (value in option.values.values) {
                byValue[value.id]?.let { children[value] = build(it, rest) }
            }
            val undefined = byValue.keys - option.values.keys
            if (undefined.isNotEmpty()) {
                error("missing definition for ${option.type} option(s) $undefined")
            }
            return Level(option, children)
        }
    }
}
