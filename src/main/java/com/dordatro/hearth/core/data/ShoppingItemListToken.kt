package com.dordatro.hearth.core.data

import com.google.gson.reflect.TypeToken
import com.dordatro.hearth.core.model.ShoppingItem

/** Gson helper — captures `List<ShoppingItem>`. */
class ShoppingItemListToken : TypeToken<List<ShoppingItem>>()
