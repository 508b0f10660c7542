// Stand-in for AniList's GraphQL API (POST https://graphql.anilist.co/), which the network service
// asks for an anime's AniList and MAL ids (resolveAnimeExternalIds): a Media search by title
// answers the matching anime of stubs/catalog.json, or data.Media null with a 404 as AniList does.
package tech.cyrinix.stubs

import java.text.Normalizer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AniListStub(private val data: StubCatalog) {
    fun handle(request: StubRequest): StubResponse {
        if (request.method != "POST" || request.path.trimEnd('/').isNotEmpty()) return errors(404, "Not Found.")
        val body = runCatching { StubServers.json.parseToJsonElement(request.body).jsonObject }.getOrNull()
            ?: return errors(400, "Invalid JSON body.")
        val query = (body["query"] as? JsonPrimitive)?.content.orEmpty()
        // Unlike AniList, which answers any valid GraphQL query, this stub refuses every query
        // that is not a Media query, with a 400.
        if (!Regex("\\bMedia\\s*\\(").containsMatchIn(query)) return errors(400, "Only Media queries are served here.")
        val search = ((body["variables"] as? JsonObject)?.get("search") as? JsonPrimitive)?.content
            ?: return errors(400, "Media search needs a search variable.")
        val wanted = normalize(search)
        val anime = data.titles.filter { it.anilistId != null }.firstOrNull { title ->
            listOfNotNull(title.title, title.originalTitle).map(::normalize).any { it == wanted }
        } ?: data.titles.filter { it.anilistId != null && wanted.isNotEmpty() }.firstOrNull { title ->
            listOfNotNull(title.title, title.originalTitle).map(::normalize).any { wanted in it || it in wanted }
        } ?: return StubResponse(404, buildJsonObject {
            putJsonArray("errors") { addJsonObject { put("message", "Not Found."); put("status", 404) } }
            putJsonObject("data") { put("Media", JsonNull) }
        })
        // The answer always carries id, idMal and both titles, whatever fields the query selects,
        // whereas a GraphQL server returns only the fields the query asks for.
        return StubResponse(200, buildJsonObject {
            putJsonObject("data") {
                putJsonObject("Media") {
                    put("id", anime.anilistId)
                    put("idMal", anime.malId)
                    putJsonObject("title") { put("romaji", anime.originalTitle ?: anime.title); put("english", anime.title) }
                }
            }
        })
    }

    /** Case, accents, spaces and punctuation do not count: "Kage Rōnin" finds "kage ronin". */
    private fun normalize(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).lowercase().filter { it.isLetterOrDigit() }

    private fun errors(status: Int, message: String) = StubResponse(status, buildJsonObject {
        putJsonArray("errors") { addJsonObject { put("message", message); put("status", status) } }
        put("data", JsonNull)
    })
}
