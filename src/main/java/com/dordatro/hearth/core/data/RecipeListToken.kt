package com.dordatro.hearth.core.data

import com.google.gson.reflect.TypeToken
import com.dordatro.hearth.core.model.Recipe

/** Gson helper — captures `List<Recipe>`. */
class RecipeListToken : TypeToken<List<Recipe>>()
