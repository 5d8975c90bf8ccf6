package com.dormevik.dormevik.PurchasePass.faretree

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionDefinition
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionValue

/** One option level of the fare tree as shown to the rider. */
sealed class FlattenedOption(private val option: FareOptionDefinition) {
    fun getFareOption(): FareOptionDefinition = option
    fun type(): String = option.type
}

/** A level whose value is chosen; value is the chosen branch. */
class SelectedOption(option: FareOptionDefinition, val value: Map.Entry<FareOptionValue, FareTree.Node>) : FlattenedOption(option)

/** The next level to choose, with the values that lead to a fare. */
class SelectableOption(option: FareOptionDefinition, val values: List<FareOptionValue>) : FlattenedOption(option)
