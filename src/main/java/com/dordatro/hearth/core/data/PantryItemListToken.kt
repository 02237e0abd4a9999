package com.dordatro.hearth.core.data

import com.google.gson.reflect.TypeToken
import com.dordatro.hearth.core.model.PantryItem

/** Gson helper — captures `List<PantryItem>`. */
class PantryItemListToken : TypeToken<List<PantryItem>>()
