// Stand-in for the country data library (com.blongho.country_data), which the registry does not
// serve. It finds a country's continent from the region data that the platform's ICU holds.
package com.blongho.country_data

import android.content.Context
import android.icu.util.Region
import android.icu.util.ULocale

class Country(val continent: String)

object World {
    /** North America, South America, Europe, Africa, Asia, Oceania and Antarctica (first, as ICU
     * counts it inside Oceania), as UN M.49 codes and ISO 3166 for Antarctica. */
    private val CONTINENTS = listOf("AQ", "003", "005", "150", "002", "142", "009").map(Region::getInstance)

    fun init(context: Context) {}

    /** The country of an ISO 3166 alpha-2 code; an empty or unknown code has an empty continent. */
    fun getCountryFrom(isoCode: String?): Country {
        val code = isoCode.orEmpty().uppercase()
        val region = try {
            Region.getInstance(code)
        } catch (e: IllegalArgumentException) {
            null
        }
        val continent = region?.let { CONTINENTS.firstOrNull { it == region || it.contains(region) } }
        val name = continent?.let { ULocale("und_" + it).getDisplayCountry(ULocale.ENGLISH) }
        return Country(name.orEmpty().uppercase())
    }
}
