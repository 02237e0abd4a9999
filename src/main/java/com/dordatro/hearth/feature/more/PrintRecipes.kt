/*
 * Renders a list of recipes into one HTML page and sends it to the Android print framework. print
 * builds the markup in memory, loads it into an off-screen WebView, and starts the print job only
 * after the WebViewClient reports the page finished. The loading field holds the WebView between
 * those two steps.
 */
package com.dordatro.hearth.feature.more

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dordatro.hearth.core.domain.Units
import com.dordatro.hearth.core.model.AppInfo
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.UnitSystem

object PrintRecipes {
    /** The page being loaded, held until it goes to the print manager so it is not collected first. */
    private var loading: WebView? = null

    fun print(context: Context, recipes: List<Recipe>) {
        val html = buildString {
            append("<html><body style='font-family:serif;color:#1c1714;padding:24px'>")
            append("<h1>${AppInfo.PRODUCT}</h1><p>${AppInfo.TAGLINE} · v${AppInfo.VERSION}</p>")
            for (recipe in recipes) {
                append("<h2>${TextUtils.htmlEncode(recipe.title)}</h2>")
                // When cuisine is blank, the folder name is shown instead. For example, a blank
                // cuisine in folder Soups shows Soups.
                val meta = recipe.cuisine.ifBlank { recipe.folder }
                // Time is prep plus cook. For example, 15 and 30 print as 45m.
                append("<p>${TextUtils.htmlEncode(meta)} · ${recipe.prepTimeMin + recipe.cookTimeMin}m · ${recipe.defaultServings} servings</p>")
                append("<h3>Ingredients</h3><ul>")
                for (ing in recipe.ingredients) {
                    val amount = Units.displayAmount(ing.qty, ing.unit, UnitSystem.AUTO, ing.name)
                    append("<li>${TextUtils.htmlEncode(amount)} ${TextUtils.htmlEncode(ing.name)}</li>")
                }
                append("</ul><h3>Steps</h3><ol>")
                for (step in recipe.steps) append("<li>${TextUtils.htmlEncode(step.text)}</li>")
                append("</ol>")
                if (recipe.notes.isNotBlank()) append("<p>${TextUtils.htmlEncode(recipe.notes)}</p>")
            }
            append("</body></html>")
        }
        val web = WebView(context)
        web.webViewClient = object : WebViewClient() {
            // The print adapter is made from the page once it has loaded, so the print job starts
            // here and not right after loadDataWithBaseURL.
            override fun onPageFinished(view: WebView, url: String?) {
                val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val adapter = view.createPrintDocumentAdapter(AppInfo.PRODUCT)
                pm.print("Hearth recipes", adapter, PrintAttributes.Builder().build())
                // Dropping the reference lets the WebView be collected. A second print call before
                // this point replaces the held view.
                loading = null
            }
        }
        loading = web
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
