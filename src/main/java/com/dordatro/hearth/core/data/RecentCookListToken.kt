package com.dordatro.hearth.core.data

import com.google.gson.reflect.TypeToken
import com.dordatro.hearth.core.domain.RecentCook

/** Gson helper — captures `List<RecentCook>`. */
class RecentCookListToken : TypeToken<List<RecentCook>>()
