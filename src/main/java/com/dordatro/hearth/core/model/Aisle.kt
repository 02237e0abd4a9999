package com.dordatro.hearth.core.model

/** Grocery aisle buckets. */
enum class Aisle { Produce, Dairy, Provisions, Meat, Bakery, Spices, Frozen, Other }
