package com.dordatro.hearth.core.data

import com.google.gson.reflect.TypeToken
import com.dordatro.hearth.core.model.PlanSlot

/** Gson helper — captures `List<PlanSlot>`. */
class PlanSlotListToken : TypeToken<List<PlanSlot>>()
