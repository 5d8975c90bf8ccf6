/*
 * PassBook is the checked form of a pass book; RawPassBook holds the same three fields as Gson
 * reads them, each nullable.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class PassBook(val passBookId: String, val fare: Fare, val unactivatedRemainingCount: Int)

class RawPassBook {
    @Expose
    var passBookId: String?                     = null

    @Expose
    var fare: RawFare?                          = null

    @Expose
    var unactivatedRemainingCount: Int?         = null
}
