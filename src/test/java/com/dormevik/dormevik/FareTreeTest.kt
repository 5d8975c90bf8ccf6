/*
 * Unit tests of FareTree built from three Harbor fares. The option definitions are ordered rider,
 * time, zone, fare. The tests cover flattening a partial selection into selected and open levels,
 * and autofill of levels left with a single value. They also check which selections are refused
 * and that fares the options cannot tell apart fail at build time.
 */
package com.dormevik.dormevik

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionDefinition
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionValue
import com.dormevik.dormevik.PurchasePass.faretree.FareTree
import com.dormevik.dormevik.PurchasePass.faretree.SelectableOption
import com.dormevik.dormevik.PurchasePass.faretree.SelectedOption
import org.junit.Assert.*
import org.junit.Test

class FareTreeTest {
    /**
     * Each value's id is the given string and its name is the uppercase form; for example, "z1"
     * becomes FareOptionValue("z1", "Z1").
     */
    private fun def(type: String, vararg ids: String) =
        FareOptionDefinition(type, ids.associateWith { FareOptionValue(it, it.uppercase()) })

    /**
     * No fare uses the time definition, and the expected paths below go rider, zone, fare without
     * it.
     */
    private val defs = listOf(def("rider", "adult", "youth"), def("time", "peak"), def("zone", "z1", "z2"), def("fare", "single", "day"))

    /**
     * All fares share agency, price and type; only the id and the option map differ.
     */
    private fun fare(id: String, vararg options: Pair<String, String>) =
        Fare("hb", "Harbor", null, null, null, id, id, defs.associateBy { it.type }, mapOf(*options),
            null, Fare.Price(100, "USD"), "pass")

    /**
     * Option pairs come in different orders, and the expected levels still follow defs, not map
     * order.
     */
    private val fares = listOf(
        fare("youth-z1-single", "fare" to "single", "zone" to "z1", "rider" to "youth"),
        fare("adult-z1-single", "rider" to "adult", "zone" to "z1", "fare" to "single"),
        fare("adult-z1-day", "rider" to "adult", "zone" to "z1", "fare" to "day"))

    private val tree = FareTree.from(fares, defs)

    @Test
    fun levelsFollowTheDefinitionsAndFlattenUpToTheFirstOpenLevel() {
        // With nothing selected, rider is the only entry and offers adult and youth.
        val open = tree.flatten(mapOf()).single() as SelectableOption
        assertEquals("rider", open.type())
        assertEquals(listOf("adult", "youth"), open.values.map { it.id })
        // For adult, zone z1 appears as selected, and flattening stops at fare, which still offers
        // single and day.
        val path = tree.flatten(mapOf("rider" to "adult", "zone" to "z1"))
        assertEquals(listOf("rider", "zone", "fare"), path.map { it.type() })
        assertEquals("z1", (path[1] as SelectedOption).value.key.id)
        assertEquals(listOf("single", "day"), (path[2] as SelectableOption).values.map { it.id })
        assertEquals("zone", tree.getSelectableOption(mapOf("rider" to "adult")).type())
        assertTrue(tree.flatten(mapOf("rider" to "youth", "zone" to "z1", "fare" to "single")).all { it is SelectedOption })
        assertTrue(FareTree.from(listOf(), defs).flatten(mapOf()).isEmpty())
    }

    @Test
    fun autofillAddsEveryFollowingSingleValue() {
        val youth = mutableMapOf("rider" to "youth")
        // Youth reaches only one fare, so zone and fare are both filled in.
        tree.autofillOptions(youth)
        assertEquals(mapOf("rider" to "youth", "zone" to "z1", "fare" to "single"), youth)
        val adult = mutableMapOf("rider" to "adult")
        // Adult fills in zone z1 but stops before fare, which has two values.
        tree.autofillOptions(adult)
        assertEquals(mapOf("rider" to "adult", "zone" to "z1"), adult)
    }

    @Test
    fun illegalSelectionsAreRefused() {
        // The cases are: youth with day, a rider no definition has, a fare with no rider, and
        // adult in zone z2, which no fare offers. Each must throw IllegalArgumentException.
        for (illegal in listOf(mapOf("rider" to "youth", "fare" to "day"), mapOf("rider" to "senior"), mapOf("fare" to "day"),
                mapOf("rider" to "adult", "zone" to "z2"))) {
            assertThrows(IllegalArgumentException::class.java) { tree.autofillOptions(illegal.toMutableMap()) }
        }
    }

    @Test
    fun faresTheOptionsCannotTellApartAreRefused() {
        assertThrows(FareTree.IdenticalOptionsFaresException::class.java) {
            // Build fails both for a second fare with the same options as adult-z1-day and for a
            // fare without a zone whose other options match an existing fare.
            FareTree.from(fares + fare("adult-z1-day-2", "rider" to "adult", "zone" to "z1", "fare" to "day"), defs)
        }
        assertThrows(FareTree.IdenticalOptionsFaresException::class.java) {
            FareTree.from(fares + fare("adult-any", "rider" to "adult", "fare" to "day"), defs)
        }
    }
}
